package com.ixnenex.droidutils.api.mdrscommons;

/**
 * Result of generateAwsOpenIdToken. No code reads its contents yet, so it declares no fields and
 * Gson skips whatever the server sends.
 */
public class AWSOpenIdToken {
}
