// Stands in for the IR-code download service (the absolute URL of ApiService.downloadIrRemote, which
// IrRemoteManager.download calls before registering a remote): it answers a remote's codes from the
// IR-code data of the com.tiqiaa stand-in (com/tiqiaa/ircodes.json on the class path), as an
// IrDownloadResponse {errcode, msg, data: [{appRemoteId, remoteId, type, data}]}.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class IrCodeApi {

    static final int CODE_SUCCESS = 10000;
    static final int CODE_NO_REMOTE = 10001;

    private IrCodeApi() {
    }

    static void register(CloudServer s) {
        JsonArray remotes = readRemotes();
        s.irCodeRoutes.put("/ir/shtj/new_device/download_new", r -> {
            JsonObject params = JsonParser.parseString(r.formField("params")).getAsJsonObject();
            JsonArray data = new JsonArray();
            for (JsonElement wanted : params.getAsJsonArray("biz_param")) {
                JsonObject remote = CloudState.find(remotes, "id", wanted.getAsString());
                if (remote != null) {
                    data.add(codes(remote));
                }
            }
            JsonObject v = new JsonObject();
            v.addProperty("errcode", data.size() > 0 ? CODE_SUCCESS : CODE_NO_REMOTE);
            v.addProperty("msg", data.size() > 0 ? "success" : "no such remote");
            v.add("data", data);
            return v;
        });
    }

    /** The codes of one remote: its id in the app's IR library, its number here, its type, its key data. */
    private static JsonObject codes(JsonObject remote) {
        JsonObject v = new JsonObject();
        v.addProperty("appRemoteId", remote.get("id").getAsString());
        v.addProperty("remoteId", remote.get("id").getAsLong());
        v.addProperty("type", remote.get("type").getAsInt());
        v.addProperty("data", Base64.getEncoder().encodeToString(
                remote.toString().getBytes(StandardCharsets.UTF_8)));
        return v;
    }

    private static JsonArray readRemotes() {
        try (InputStream in = IrCodeApi.class.getResourceAsStream("/com/tiqiaa/ircodes.json")) {
            if (in == null) {
                throw new IllegalStateException("/com/tiqiaa/ircodes.json is not on the class path");
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("remotes");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
