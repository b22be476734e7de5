package com.garlevel.face;

/**
 * Card details handed to OCR.OcrDetListener.detectSuccess; the screens read none.
 */
public class CardInfo {
}
