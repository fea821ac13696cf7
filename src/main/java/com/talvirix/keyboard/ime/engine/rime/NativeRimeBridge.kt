/*
 * Declares the JNI entry points into the native Rime engine; RimeBridge creates this class only
 * after the rime_jni library has loaded, and it decodes the packed string arrays these calls
 * return.
 */
package com.talvirix.keyboard.ime.engine.rime

class NativeRimeBridge {
    external fun nativeInit(sharedDataDir: String, userDataDir: String): Boolean
    external fun nativeTypeText(text: String, maxCandidates: Int): Array<String>
    external fun nativeBackspace(maxCandidates: Int): Array<String>
    external fun nativeQueryCandidates(input: String, startIndex: Int, maxCandidates: Int): Array<String>
    external fun nativeGetSessionCandidates(startIndex: Int, maxCandidates: Int): Array<String>
    external fun nativeSelectCandidate(candidateIndex: Int, maxCandidates: Int): Array<String>
    external fun nativePredict(previousText: String, maxCandidates: Int): Array<String>
    external fun nativeReset()
    external fun nativeDestroy()
}
