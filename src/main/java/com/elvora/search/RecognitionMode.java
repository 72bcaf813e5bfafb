/*
 * Lists the recognition modes, with Unknown declared first.
 */
package com.elvora.search;

public enum RecognitionMode {
	Unknown,

	Testing,
	DirectedRecognition,
	PassiveRecognition
}
