// Stand-in for the User Messaging Platform's ConsentRequestParameters: a local stand-in that carries no settings.
package com.google.android.ump;

public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static class ConsentRequestParametersBuilder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
