package com.galvetro.sdk;

import android.content.Context;
import android.util.Log;

import g.b0;
import g.d0;
import g.f0;
import g.n;
import g.y;

import http.annotation.m;

import java.util.concurrent.TimeUnit;

/**
 * Factory to get a Retrofit api instance
 */
class ApiClientFactory  {

    /**
     * Holds the most recent token. The request interceptor in create reads it, so a token won here
     * is sent on every later request from that client.
     */
    private static class TokenAuthenticator implements g.b_2 {
        private String accessToken = "";
        private String baseUrl;
        private String authCredential;
        private String authPassword;
        private String apiUserName;
        private String apiUserPassword;

        public TokenAuthenticator(Context context, String baseUrl, String authCredential, String authPassword, String apiUserName, String apiUserPassword) {
            this.baseUrl = baseUrl;
            this.authCredential = authCredential;
            this.authPassword = authPassword;
            this.apiUserName = apiUserName;
            this.apiUserPassword = apiUserPassword;
        }

        String getAccessToken() {
            return this.accessToken;
        }

        @Override
        public b0 authenticate(f0 route, d0 response) {
            Log.i("ApiClient", "Authentication start");

            //Authenticate
            j.l.b_2 retroBuilder = new j.l.b_2();
            retroBuilder.a(baseUrl);
            retroBuilder.a(j.o.a.a_2.a());
            j.l retrofit = retroBuilder.a();

            AuthService authService = retrofit.a(AuthService.class);
            String credential = n.a(authCredential, authPassword);

            j.k<TokenResponse> tokenApiResponse = authService.requestToken(
                    credential,
                    "password",
                    apiUserName,
                    apiUserPassword
                               ).n();

            if (tokenApiResponse.c()) {
                TokenResponse tokenResponse = tokenApiResponse.a();
                // The token is stored before the retried request is built, so both the retry and
                // all later intercepted requests carry it.
                accessToken = tokenResponse.accessToken;

                //Apply access token
                b0.a_2 builder = response.y().f();
                builder.b("Authorization", "Bearer " + accessToken);
                return builder.a();
            } else {
                // On failure null is returned and accessToken keeps its previous value.
                Log.e("ApiClient", "Authentication failed");
            }

            return null;
        }

        private interface AuthService {
            @j.p.e_2
            @m("/auth/token")
            j.b_2<TokenResponse> requestToken(
                                @j.p.i_2("Authorization") String credential,
                                @j.p.c_2("grant_type") String grantType,
                                @j.p.c_2("username")  String userName,
                                @j.p.c_2("password") String password);
        }
    }

    /**
     * Each call builds a new authenticator, so tokens are not shared between clients created by
     * separate calls.
     */
    public static synchronized j.l create(Context context, String sdkServerUrl, String restServerAuthCredential, String restServerAuthPassword,
            String restServerApiUserName, String restServerApiUserPassword,
            int httpRequestTimeoutSeconds, int httpReadTimeoutSeconds, int httpWriteTimeoutSeconds) {

        // Only empty values get these messages. A null argument throws NullPointerException from
        // isEmpty instead.
        if (restServerAuthCredential.isEmpty()) {
            throw new RuntimeException("Please set a value for basic_u in the app strings.xml");
        }

        if (restServerApiUserName.isEmpty()) {
            throw new RuntimeException("Please set a value for client_u in the app strings.xml");
        }
        context.getResources();
        TokenAuthenticator tokenAuthenticator = new TokenAuthenticator(context, sdkServerUrl, restServerAuthCredential, restServerAuthPassword, restServerApiUserName, restServerApiUserPassword);

        y.b_2 okBuilder = new y.b_2();
        okBuilder.a(httpRequestTimeoutSeconds, TimeUnit.SECONDS);
        okBuilder.b(httpReadTimeoutSeconds, TimeUnit.SECONDS);
        okBuilder.c(httpWriteTimeoutSeconds, TimeUnit.SECONDS);
        okBuilder.a(true);
        okBuilder.a(tokenAuthenticator);

        // Adds the current token to every request. Until the first successful authentication,
        // there is no usable token to send.
        okBuilder.a(chain -> {
            b0.a_2 builder = chain.p().f();
            builder.a("Authorization", "Bearer " + tokenAuthenticator.getAccessToken());
            d0 response = chain.a(builder.a());

            return response;
        });

        y okHttpClient = okBuilder.a();
        j.l.b_2 retroBuilder = new j.l.b_2();

        retroBuilder.a(sdkServerUrl);
        retroBuilder.a(d.e.a.a.a.g_2.a());
        retroBuilder.a(j.o.a.a_2.a());
        retroBuilder.a(okHttpClient);

        return retroBuilder.a();
    }

    private class TokenResponse {
        @com.google.gson.t.c_2("access_token")
        String accessToken;
    }
}
