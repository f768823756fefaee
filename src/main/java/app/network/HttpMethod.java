/*
 * Lists the two request methods the network code sends: GET and POST.
 */
package app.network;

public enum HttpMethod {
    GET("get"),
    POST("post");

    HttpMethod(String type) {
    }

}
