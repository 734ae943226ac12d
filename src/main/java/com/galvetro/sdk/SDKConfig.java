/*
 * Holds the immutable start settings of the SDK. Instances come only from Builder, because the
 * constructor is private. Builder defaults the mock location mode to Disabled and leaves the other
 * fields null until set. equals and hashCode cover all four fields, including the credential's own
 * value equality, so two configs built from the same values compare equal.
 */
package com.galvetro.sdk;

import java.util.Objects;

/**
 * Settings the SDK is started with: the venue data server, the venue, the server credentials and
 * the mock location mode. Two configs with the same values are equal, so SDK.initialize can tell
 * whether the settings changed.
 */
public class SDKConfig {

    public enum MockLocationMode {
        Disabled,
        Manual,
        Random
    }

    /**
     * The user name and password of the API user, and the client id and secret sent as basic
     * authorization when a token is requested.
     */
    public static class ServerCredential {
        public final String username;
        public final String password;
        public final String clientId;
        public final String clientSecret;

        /**
         * Package-private, so code outside the package gets credentials only through
         * Builder.withCredentials.
         */
        ServerCredential(String username, String password, String clientId, String clientSecret) {
            this.username = username;
            this.password = password;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ServerCredential)) {
                return false;
            }
            ServerCredential other = (ServerCredential) o;
            // Objects.equals treats two null fields as equal, so two configs without credentials
            // still match.
            return Objects.equals(username, other.username) &&
                   Objects.equals(password, other.password) &&
                   Objects.equals(clientId, other.clientId) &&
                   Objects.equals(clientSecret, other.clientSecret);
        }

        @Override
        public int hashCode() {
            return Objects.hash(username, password, clientId, clientSecret);
        }
    }

    private final String baseHostUrl;
    private final String venueCode;
    private final ServerCredential serverCredential;
    private final MockLocationMode mockLocationMode;

    private SDKConfig(Builder builder) {
        this.baseHostUrl = builder.baseHostUrl;
        this.venueCode = builder.venueCode;
        this.serverCredential = builder.serverCredential;
        this.mockLocationMode = builder.mockLocationMode;
    }

    public String getBaseHostUrl() {
        return baseHostUrl;
    }

    public String getVenueCode() {
        return venueCode;
    }

    public ServerCredential getServerCredential() {
        return serverCredential;
    }

    public MockLocationMode getMockLocationMode() {
        return mockLocationMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SDKConfig)) {
            return false;
        }
        SDKConfig other = (SDKConfig) o;
        // The mode is an enum, so == compares it by constant.
        return Objects.equals(baseHostUrl, other.baseHostUrl) &&
               Objects.equals(venueCode, other.venueCode) &&
               Objects.equals(serverCredential, other.serverCredential) &&
               mockLocationMode == other.mockLocationMode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(baseHostUrl, venueCode, serverCredential, mockLocationMode);
    }

    public static class Builder {
        private String baseHostUrl;
        private String venueCode;
        private ServerCredential serverCredential;
        /**
         * Used when withMockLocationMode is never called.
         */
        private MockLocationMode mockLocationMode = MockLocationMode.Disabled;

        public Builder withBaseHostUrl(String baseHostUrl) {
            this.baseHostUrl = baseHostUrl;
            return this;
        }

        public Builder withVenueCode(String venueCode) {
            this.venueCode = venueCode;
            return this;
        }

        /**
         * The four strings always travel together; a second call replaces the earlier credential.
         */
        public Builder withCredentials(String username, String password, String clientId, String clientSecret) {
            this.serverCredential = new ServerCredential(username, password, clientId, clientSecret);
            return this;
        }

        public Builder withMockLocationMode(MockLocationMode mockLocationMode) {
            this.mockLocationMode = mockLocationMode;
            return this;
        }

        public SDKConfig build() {
            // Copies the builder's current values. Later builder calls do not change configs that
            // were already built.
            return new SDKConfig(this);
        }
    }
}
