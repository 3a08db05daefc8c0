// Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode (library
// com.google.mlkit:barcode-scanning-common), which runs on Google Play services and is not served
// here. Only what the app reads: the decoded text.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?)
