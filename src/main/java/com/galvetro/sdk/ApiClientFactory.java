/*
 * Builds the Retrofit client for the SDK server, whose OkHttp client adds a bearer token to each
 * request and gets a new token when the server answers 401. buildClient checks two settings and
 * creates one TokenAuthenticator per client. That authenticator is wired in twice: as OkHttp's
 * authenticator, and inside a request interceptor that reads its accessToken. On a 401,
 * authenticate posts a password grant to /auth/token with basic credentials, stores the returned
 * token and retries the request with it. Later requests then carry that token from the
 * interceptor.
 */
package com.galvetro.sdk;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Factory to get a Retrofit api instance
 */
class ApiClientFactory  {

    /**
     * Holds the most recent token. The request interceptor in buildClient reads it, so a token won here
     * is sent on every later request from that client.
     */
    private static class TokenAuthenticator implements Authenticator {
        /**
         * Starts empty and changes only after a successful token request, so a failed attempt
         * leaves the previous token in place for the interceptor.
         */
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

        /**
         * OkHttp calls this after a 401 response, on the thread running the rejected call, and the
         * token request below runs synchronously on that thread. Returning a request makes OkHttp
         * resend it; returning null hands the 401 response back to the caller.
         */
        @Override
        public Request authenticate(Route route, Response response) throws IOException {
            Log.i("ApiClient", "Authentication start");

            //Authenticate
            Retrofit.Builder retroBuilder = new Retrofit.Builder();
            retroBuilder.baseUrl(baseUrl);
            retroBuilder.addConverterFactory(GsonConverterFactory.create());
            // No client is set on this Retrofit, so it uses a plain OkHttp client without this
            // authenticator or the bearer interceptor; a 401 from the token endpoint therefore
            // does not re-enter authenticate.
            Retrofit retrofit = retroBuilder.build();

            AuthService authService = retrofit.create(AuthService.class);
            String credential = Credentials.basic(authCredential, authPassword);

            retrofit2.Response<TokenResponse> tokenApiResponse = authService.requestToken(
                    credential,
                    "password",
                    apiUserName,
                    apiUserPassword
                               ).execute();

            if (tokenApiResponse.isSuccessful()) {
                TokenResponse tokenResponse = tokenApiResponse.body();
                accessToken = tokenResponse.accessToken;

                //Apply access token
                Request.Builder builder = response.request().newBuilder();
                // header replaces any Authorization value already on the request, so the retry
                // carries only the new token and not also the stale one the interceptor added.
                builder.header("Authorization", "Bearer " + accessToken);
                return builder.build();
            } else {
                Log.e("ApiClient", "Authentication failed");
            }

            return null;
        }

        private interface AuthService {
            @FormUrlEncoded
            @POST("/auth/token")
            Call<TokenResponse> requestToken(
                                @Header("Authorization") String credential,
                                @Field("grant_type") String grantType,
                                @Field("username")  String userName,
                                @Field("password") String password);
        }
    }

    /**
     * Each call builds its own authenticator, so clients from different calls never share a token.
     * Only the basic credential and API user name are checked: empty passwords pass, and a null in
     * either checked value throws NullPointerException from isEmpty. Timeouts are in seconds.
     */
    public static synchronized Retrofit buildClient(Context context, String sdkServerUrl, String restServerAuthCredential, String restServerAuthPassword,
            String restServerApiUserName, String restServerApiUserPassword,
            int httpRequestTimeoutSeconds, int httpReadTimeoutSeconds, int httpWriteTimeoutSeconds) {

        if (restServerAuthCredential.isEmpty()) {
            throw new RuntimeException("Please set a value for basic_u in the app strings.xml");
        }

        if (restServerApiUserName.isEmpty()) {
            throw new RuntimeException("Please set a value for client_u in the app strings.xml");
        }
        context.getResources();
        TokenAuthenticator tokenAuthenticator = new TokenAuthenticator(context, sdkServerUrl, restServerAuthCredential, restServerAuthPassword, restServerApiUserName, restServerApiUserPassword);

        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
        okBuilder.connectTimeout(httpRequestTimeoutSeconds, TimeUnit.SECONDS);
        okBuilder.readTimeout(httpReadTimeoutSeconds, TimeUnit.SECONDS);
        okBuilder.writeTimeout(httpWriteTimeoutSeconds, TimeUnit.SECONDS);
        okBuilder.retryOnConnectionFailure(true);
        okBuilder.authenticator(tokenAuthenticator);

        // Runs once per call, before the authenticator; until the first successful authenticate it
        // sends the initial accessToken value.
        okBuilder.addInterceptor(chain -> {
            Request.Builder builder = chain.request().newBuilder();
            builder.addHeader("Authorization", "Bearer " + tokenAuthenticator.getAccessToken());
            return chain.proceed(builder.build());
        });

        OkHttpClient okHttpClient = okBuilder.build();
        Retrofit.Builder retroBuilder = new Retrofit.Builder();

        retroBuilder.baseUrl(sdkServerUrl);
        retroBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        retroBuilder.addConverterFactory(GsonConverterFactory.create());
        retroBuilder.client(okHttpClient);

        return retroBuilder.build();
    }

    /**
     * Gson fills accessToken from the access_token field of the token endpoint's JSON body; other
     * fields are ignored.
     */
    private class TokenResponse {
        @SerializedName("access_token")
        String accessToken;
    }
}
