package com.elvora.driver;

/**
 * Read through PatternConverter.getResult() after convertPatterns.
 */
public enum ConversionResult {

    Success, // Success convert.
    Fail, // Fail.
    PartialConverted, // Payload too long, truncated output is returned.
    MaxDurationExceeded, // The pattens' max duration exceeds its max predefined duration. partial convert is done, output is returned.
    InvalidFrequency;   // carrier frequency is invalid
}
