/*
 * Receives the API URL, posts a login request with the stored user and device identifiers, and
 * acts on the JSON reply. A true status stores the returned host and port in the params
 * preferences and asks for VPN permission, continuing through the activity's onActivityResult. A
 * false status clears the stored user name and logs out with the server's message. The reply
 * listener runs on ApiClient's background thread, so view changes are posted with runOnUiThread.
 */
package app.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.renlenor.grandvpnoct.R;
import com.renlenor.lallaveprime.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginController implements UrlLoader.UrlCallback {

	public final MainActivity activity;
	
	public  LoginController(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onUrlReceived(String url) {
		Log.d("Api", "url: " + url);

		// Verifica si la URL de la API es vacía
		if (url.equals("")) {
			// An empty URL ends here, with no request and no callback.
			return;
		}

		// Creación de la clase ApiClient con callback para manejar respuesta
		ApiClient api = new ApiClient(url, new ApiClient.ResponseListener() {
			public void onSuccess(String data) {
				Log.d("Api ", data);

				// Variables para almacenar datos del servidor
				String expire = "";
				String hostName = "";
				int hostPort = 443;
				String message = "";
				boolean status = false;

				// Analiza la respuesta JSON del servidor para obtener detalles de conexión
				try {
					// Expects an array whose first object holds status, message and data, with
					// data.serverlist.server_name.ip given as host:port; for h:8080 the host is h
					// and the port is 8080. On a JSONException, fields read before the failure
					// keep their values and the rest keep the defaults above.
					JSONArray jsonArray = new JSONArray(data);
					JSONObject obj = (JSONObject) jsonArray.get(0);
					status = obj.getBoolean("status");
					message = obj.getString("message");
					JSONObject objData = obj.getJSONObject("data");
					expire = objData.getString("user_end_date");
					JSONObject objServerList = objData.getJSONObject("serverlist");
					String server = objServerList.getJSONObject("server_name").getString("ip");
					hostName = server.split(":")[0];
					hostPort = Integer.valueOf(server.split(":")[1]);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				final String expireSave = expire;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						((TextView) activity.findViewById(R.id.tvExpire)).setText("Expire Date: " + expireSave);
						activity.findViewById(R.id.tvExpire).setVisibility(View.VISIBLE);
					}
				});
				final String messageSave = message;

				final SharedPreferences preferences = activity.getSharedPreferences("params", Context.MODE_PRIVATE);

				// Si el estado es positivo, prepara el servicio VPN
				if (status)
				{
					// host.typex is always stored as 1 here, whatever loginType was sent.
					preferences.edit().putString("host.name", hostName).putInt("host.port", hostPort).putString("user.pass", "").putString("app.name", activity.getPackageName()).putString("host.typex", "1").apply();

					// Pide el permiso de VPN si hace falta
					Intent prepareIntent = VpnService.prepare(activity);
					if (prepareIntent != null) {
						activity.startActivityForResult(prepareIntent, 0);
					} else {
						// When no consent dialog is needed, the activity's result handler is
						// called directly with request code 0 and RESULT_OK, the same arguments a
						// granted dialog for request 0 returns.
						activity.onActivityResult(0, Activity.RESULT_OK, null);
					}
				}
				else {
					// Si el inicio de sesión falla, realiza el cierre de sesión
					preferences.edit().putString("user.name", "").apply();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							activity.logout(messageSave);
						}
					});
				}
			}

			// Failures, including network errors and undecodable replies, are ignored and change
			// nothing in the UI.
			@Override
			public void onFailure(String error) {

			}
		});

		// Configura el tipo de inicio de sesión basado en el servidor seleccionado
		activity.loginType = "1";
		// loginType must be set before the login call below, which sends it as typex; only the
		// selection DU gives 3.
		if (((Spinner) activity.findViewById(R.id.spinnerServer)).getSelectedItem().equals("DU")) {
			activity.loginType = "3";
		}

		// Llama al método de inicio de sesión del ApiClient con los datos necesarios
		api.login(activity.getString(R.string.app_id), activity.userName, "", activity.loginType, activity.androidId);
	}
}
