package com.galvitor.tests.annotations;

/**
 * JUnit category of the tests that run against a cluster (here, its stand-in).
 */
public interface ClusterTest {
}
