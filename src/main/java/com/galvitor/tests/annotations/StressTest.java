package com.galvitor.tests.annotations;

/**
 * JUnit category of the long-running stress tests.
 */
public interface StressTest {
}
