package jp.dena.nbpfshellappsdk.http;

/**
 * What a request is built for: the client that will send it.
 */
public interface RequestOptions {
}
