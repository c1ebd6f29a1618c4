/*
 * Produces the API URL from a built-in constant using the same two-stage Base64 decode with 5-byte
 * and 7-byte trimming that ApiClient applies to replies. It then passes the URL to the callback
 * synchronously on the calling thread.
 */
package app.vpn;

import android.util.Base64;

import java.util.Arrays;

public class UrlLoader {

	public interface UrlCallback {
		void onUrlReceived(String url);
	}

	public UrlCallback callback;

	public UrlLoader(UrlCallback callback) {
		this.callback = callback;
	}

	public void fetchUrl() {
		// Decodificar la cadena Base64
		String encoded = "SE02THlhSFIwY0hNNkx5OWtNemh2YkRWb00zZDZjM0IxT0M1amJHOTFaR1p5YjI1MExtNWxkQzl6ZFdKaGNHa3ZkR053WVhCcExuQm9jQT09Nkx5OWtNeg==";
		byte[] decodedBytes = Base64.decode(encoded, Base64.DEFAULT);

		// Eliminar primeros 5 y últimos 7 bytes y decodificar de nuevo
		decodedBytes = Arrays.copyOfRange(decodedBytes, 5, decodedBytes.length - 7);
		// new String uses the platform default charset.
		String url = new String(Base64.decode(decodedBytes, Base64.DEFAULT));

		// Llamar al callback con la URL
		callback.onUrlReceived(url);
	}
}
