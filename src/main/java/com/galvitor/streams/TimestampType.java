package com.galvitor.streams;

/**
 * Where a record's timestamp comes from: the producer (CREATE_TIME) or the server when it stores
 * the record (LOG_APPEND_TIME).
 */
public enum TimestampType {
  CREATE_TIME,
  LOG_APPEND_TIME
}
