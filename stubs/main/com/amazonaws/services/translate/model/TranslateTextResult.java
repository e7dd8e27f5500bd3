// Stands in for aws-android-sdk-translate's TranslateTextResult (left out of the build).
package com.amazonaws.services.translate.model;

public class TranslateTextResult {
    private final String translatedText;

    public TranslateTextResult(String translatedText) {
        this.translatedText = translatedText;
    }

    public String getTranslatedText() {
        return translatedText;
    }
}
