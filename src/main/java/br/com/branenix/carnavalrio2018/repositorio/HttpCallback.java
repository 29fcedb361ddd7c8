package br.com.branenix.carnavalrio2018.repositorio;

/**
 * Result of a Network call, delivered on OkHttp's thread: callers switch to the UI thread
 * themselves.
 */
public interface HttpCallback {

    /** The response body of a 2xx answer. */
    void onSuccess(String response);

    /**
     * A message the user can read, never null: the server's own message on a refusal, or a plain
     * sentence when the server cannot be reached. throwable is the IOException, or null.
     */
    void onFailure(String reason, Throwable throwable);
}
