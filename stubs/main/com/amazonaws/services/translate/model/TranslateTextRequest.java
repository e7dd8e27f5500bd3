// Stands in for aws-android-sdk-translate's TranslateTextRequest (left out of the build).
package com.amazonaws.services.translate.model;

import com.amazonaws.AmazonWebServiceRequest;

public class TranslateTextRequest extends AmazonWebServiceRequest {
    private String text;
    private String sourceLanguageCode;
    private String targetLanguageCode;

    public String getText() {
        return text;
    }

    public TranslateTextRequest withText(String text) {
        this.text = text;
        return this;
    }

    public TranslateTextRequest withSourceLanguageCode(String sourceLanguageCode) {
        this.sourceLanguageCode = sourceLanguageCode;
        return this;
    }

    /**
     * Unlike the SDK's request, this stub offers no getters for the language codes.
     */
    public TranslateTextRequest withTargetLanguageCode(String targetLanguageCode) {
        this.targetLanguageCode = targetLanguageCode;
        return this;
    }
}
