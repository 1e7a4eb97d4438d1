package com.apk.report;

/**
 * Stand-in for the reporting service (no report server here): it sends nothing.
 */
public class ReportService {
}
