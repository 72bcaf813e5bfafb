/*
 * Enumerates three clear modes that a caller can choose from.
 */
package com.elvora.driver;

public enum ClearMode
{
    ClearAll,
    ClearLearnedCodes,
    ClearUpgradeAndLeanredCodes
}
