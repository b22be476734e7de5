package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * A stand-in for the verification server the library talks to, which can't be had here. It
 * listens on loopback only, routes each POST by its fp_info.transcode and works from what it is
 * sent and what its data folder holds:
 * <ul>
 * <li>1000 upload: stores body.file (base64) as uploads/&lt;SHA-1 of the content&gt;, answers filename.</li>
 * <li>F20181001 confirm: body.id_number must pass the GB11643 checksum; answers id_name, id_number.</li>
 * <li>F20181002 liveness: accepted only if body.living_photo and every file of body.action_photo
 * (a JSON object as a string) were uploaded.</li>
 * <li>F20181003 config: configValue, score, clarityValue from config.properties (a key may be
 * given per phone model as key.&lt;dri_name&gt;); -1, 0, 0 when unset.</li>
 * <li>F20181004 lip: hack_result is whether body.living_photo and body.living_voice were uploaded,
 * voice_result whether also the WAV holds a non-zero sample and body.valid_code has digits.</li>
 * <li>F20181006 verify: checksum, then the body.id_name/id_number pair must be a line of ids.txt.</li>
 * <li>F20181007 compare: body.photo_a with body.photo_b; score = 100 - mean difference of their
 * 16x16 grayscale thumbnails (0..255), at least 0.</li>
 * <li>F20181008 verify and compare: verify, then body.photo_a against the photo ids.txt names.</li>
 * <li>F20181009 logs: appends the events of body to logs.jsonl and answers their count.</li>
 * <li>F20181010, F20181102, F20181105 card OCR: body.idcard_front_photo, idcard_back_photo or
 * card_photo against every cards/&lt;name&gt;.png|jpg; the nearest within a thumbnail difference
 * of 24 answers the fields of cards/&lt;name&gt;.json, none gives 500003.</li>
 * </ul>
 * A photo is an uploaded file name, base64, or an http URL whose path names a file in the data
 * folder; a photo_a/photo_b object gives it as img_file. An object whose img_file_source is "0"
 * names a session instead: img_file is a session_id this server answered, or null for the latest,
 * and img_file_type the photo it holds: "0" the portrait of a recognised ID front, "1" the
 * living_photo of an accepted liveness or lip check. An unknown session or a type it lacks reads as
 * no photo (500004). ids.txt lines are "name,number" or
 * "name,number,photo path in the data folder".
 * Alone: java -cp &lt;test classes&gt;:&lt;gson jar&gt; stubserver.VerificationServer &lt;port&gt; &lt;data folder&gt;
 */
public class VerificationServer {
    private static final int SIDE = 16;
    private static final double CARD_NEAR = 24;
    private final File data;
    private final File uploads;
    /** The photo each answered session holds: session_id to {img_file_type, photo}. */
    private final Map<String, String[]> sessions = new HashMap<>();
    /** The latest photo kept of each img_file_type. */
    private final Map<String, String> latest = new HashMap<>();

    private VerificationServer(File data) {
        this.data = data.getAbsoluteFile();
        this.uploads = new File(this.data, "uploads");
        uploads.mkdirs();
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one (server.getAddress().getPort()). */
    public static HttpServer start(int port, File dataDir) throws IOException {
        VerificationServer stub = new VerificationServer(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stub verification server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try (Reader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            answer = route(JsonParser.parseReader(in).getAsJsonObject());
        } catch (Exception e) {
            answer = answer("400000", "请求无法处理：" + e, false);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject route(JsonObject request) throws Exception {
        JsonObject fp = request.getAsJsonObject("fp_info");
        JsonObject body = request.has("body") && request.get("body").isJsonObject()
                ? request.getAsJsonObject("body") : new JsonObject();
        String transcode = decode(fp, "transcode");
        switch (transcode) {
            case "1000":
                return upload(Base64.getMimeDecoder().decode(text(body, "file")));
            case "F20181001":
                return validNumber(text(body, "id_number")) ? withId(ok("确认成功"), body)
                        : answer("500001", "身份证号码无效", false);
            case "F20181002":
                return keep(liveness(body), "1", text(body, "living_photo"));
            case "F20181003":
                return config(decode(fp, "dri_name"));
            case "F20181004":
                return keep(lip(body), "1", text(body, "living_photo"));
            case "F20181006":
                return verify(body);
            case "F20181007":
                return compare(image(photo(body, "photo_a")), image(photo(body, "photo_b")));
            case "F20181008":
                return verifyCompare(body);
            case "F20181009":
                return logs(request.getAsJsonArray("body"));
            case "F20181010":
            case "F20181102":
            case "F20181105":
                return keep(ocr(body), "0", text(body, "idcard_portrait_photo"));
            default:
                return answer("400001", "未知交易码：" + transcode, false);
        }
    }

    /** Keeps photo as what a successful answer's session holds, and as the latest of its type. */
    private JsonObject keep(JsonObject answer, String type, String photo) {
        if (photo != null && answer.get("success").getAsString().equals("true")) {
            sessions.put(answer.get("session_id").getAsString(), new String[]{type, photo});
            latest.put(type, photo);
        }
        return answer;
    }

    private JsonObject upload(byte[] file) throws Exception {
        if (file.length == 0) {
            return answer("500004", "文件为空", false);
        }
        StringBuilder name = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(file)) {
            name.append(String.format("%02x", b));
        }
        Files.write(new File(uploads, name.toString()).toPath(), file);
        JsonObject answer = ok("上传成功");
        answer.addProperty("filename", name.toString());
        return answer;
    }

    private JsonObject liveness(JsonObject body) {
        List<String> files = new ArrayList<>();
        files.add(text(body, "living_photo"));
        String actions = text(body, "action_photo");
        if (actions != null) {
            for (Map.Entry<String, JsonElement> action : JsonParser.parseString(actions).getAsJsonObject().entrySet()) {
                files.add(action.getValue().getAsString());
            }
        }
        for (String file : files) {
            if (!uploaded(file)) {
                return answer("500005", "文件未上传：" + file, false);
            }
        }
        JsonObject answer = ok("活体检测通过");
        answer.addProperty("living_photo", files.get(0));
        return answer;
    }

    private JsonObject config(String model) throws IOException {
        Properties config = new Properties();
        File file = new File(data, "config.properties");
        if (file.isFile()) {
            try (FileInputStream in = new FileInputStream(file)) {
                config.load(in);
            }
        }
        JsonObject answer = ok("获取配置成功");
        String[][] keys = {{"configValue", "-1"}, {"score", "0"}, {"clarityValue", "0"}};
        for (String[] key : keys) {
            answer.addProperty(key[0], config.getProperty(key[0] + "." + model, config.getProperty(key[0], key[1])));
        }
        return answer;
    }

    private JsonObject lip(JsonObject body) throws IOException {
        String photo = text(body, "living_photo");
        String voice = text(body, "living_voice");
        String digits = text(body, "valid_code");
        boolean held = uploaded(photo) && uploaded(voice);
        boolean sound = false;
        if (held) {
            byte[] wav = Files.readAllBytes(new File(uploads, voice).toPath());
            // after the 44-byte WAV header
            for (int i = 44; i < wav.length && !sound; i++) {
                sound = wav[i] != 0;
            }
        }
        JsonObject answer = ok("唇语检测完成");
        answer.addProperty("hack_result", String.valueOf(held));
        answer.addProperty("voice_result", String.valueOf(sound && digits != null && digits.matches("\\d+")));
        return answer;
    }

    private JsonObject verify(JsonObject body) throws IOException {
        if (!validNumber(text(body, "id_number"))) {
            return answer("500001", "身份证号码无效", false);
        }
        return person(body) == null ? answer("500002", "姓名与身份证号码不一致", false)
                : withId(ok("认证成功"), body);
    }

    private JsonObject verifyCompare(JsonObject body) throws IOException {
        String[] person = person(body);
        if (person == null || person.length < 3) {
            return person == null ? verify(body) : answer("500004", "未登记照片", false);
        }
        return withId(compare(image(photo(body, "photo_a")), read(inData(person[2]))), body);
    }

    /** The ids.txt line of body's name and number, or null. */
    private String[] person(JsonObject body) throws IOException {
        File ids = new File(data, "ids.txt");
        String name = text(body, "id_name");
        String number = text(body, "id_number");
        if (ids.isFile() && validNumber(number)) {
            for (String line : Files.readAllLines(ids.toPath(), StandardCharsets.UTF_8)) {
                String[] person = line.trim().split("\\s*,\\s*");
                if (person.length > 1 && person[0].equals(name) && person[1].equalsIgnoreCase(number)) {
                    return person;
                }
            }
        }
        return null;
    }

    private JsonObject compare(BufferedImage a, BufferedImage b) {
        if (a == null || b == null) {
            return answer("500004", "图片无法读取", false);
        }
        JsonObject answer = ok("比对完成");
        answer.addProperty("score", String.format("%.1f", Math.max(0, 100 - distance(a, b))));
        return answer;
    }

    private JsonObject logs(JsonArray events) throws IOException {
        StringBuilder lines = new StringBuilder();
        for (JsonElement event : events) {
            lines.append(event).append('\n');
        }
        Files.write(new File(data, "logs.jsonl").toPath(), lines.toString().getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        JsonObject answer = ok("日志已接收");
        answer.addProperty("count", events.size());
        return answer;
    }

    private JsonObject ocr(JsonObject body) throws IOException {
        String ref = text(body, "idcard_front_photo");
        ref = ref != null ? ref : text(body, "idcard_back_photo");
        BufferedImage photo = image(ref != null ? ref : text(body, "card_photo"));
        if (photo == null) {
            return answer("500004", "图片无法读取", false);
        }
        File best = null;
        double nearest = CARD_NEAR;
        File[] cards = new File(data, "cards").listFiles((dir, name) -> name.matches("(?i).*\\.(png|jpe?g)"));
        for (File card : cards != null ? cards : new File[0]) {
            BufferedImage image = read(card);
            double distance = image == null ? nearest : distance(photo, image);
            if (distance < nearest) {
                nearest = distance;
                best = card;
            }
        }
        if (best == null) {
            return answer("500003", "未识别到证件", false);
        }
        JsonObject answer = ok("识别成功");
        File fields = new File(best.getParent(), best.getName().replaceAll("\\.[^.]+$", ".json"));
        if (fields.isFile()) {
            try (Reader in = new InputStreamReader(new FileInputStream(fields), StandardCharsets.UTF_8)) {
                for (Map.Entry<String, JsonElement> field : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                    answer.add(field.getKey(), field.getValue());
                }
            }
        }
        return answer;
    }

    /** Decodes a photo given as an uploaded file name, a URL of a file in the data folder, or base64. */
    private BufferedImage image(String ref) {
        try {
            File file = ref.matches("https?://.*") ? inData(new URI(ref).getPath()) : new File(uploads, ref);
            return file != null && file.isFile() ? read(file)
                    : ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(ref)));
        } catch (Exception e) {
            return null;
        }
    }

    /** A file by its path in the data folder; null outside it. */
    private File inData(String path) throws IOException {
        File file = new File(data, path).getCanonicalFile();
        return file.toPath().startsWith(data.getCanonicalFile().toPath()) ? file : null;
    }

    private static BufferedImage read(File file) throws IOException {
        return file != null && file.isFile() ? ImageIO.read(file) : null;
    }

    /** Mean absolute difference of the two grayscale thumbnails, 0..255. */
    private static double distance(BufferedImage a, BufferedImage b) {
        double[] ta = thumbnail(a);
        double[] tb = thumbnail(b);
        double sum = 0;
        for (int i = 0; i < ta.length; i++) {
            sum += Math.abs(ta[i] - tb[i]);
        }
        return sum / ta.length;
    }

    private static double[] thumbnail(BufferedImage image) {
        double[] cells = new double[SIDE * SIDE];
        int w = image.getWidth();
        int h = image.getHeight();
        for (int i = 0; i < cells.length; i++) {
            int x0 = i % SIDE * w / SIDE, x1 = Math.max(x0 + 1, (i % SIDE + 1) * w / SIDE);
            int y0 = i / SIDE * h / SIDE, y1 = Math.max(y0 + 1, (i / SIDE + 1) * h / SIDE);
            double sum = 0;
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    int rgb = image.getRGB(x, y);
                    sum += ((rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114) / 1000.0;
                }
            }
            cells[i] = sum / ((x1 - x0) * (y1 - y0));
        }
        return cells;
    }

    /** GB11643: 17 digits weighted, the sum mod 11 picks the check character. */
    private static boolean validNumber(String number) {
        if (number == null || !number.matches("\\d{17}[0-9Xx]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (number.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(number.charAt(17));
    }

    private boolean uploaded(String name) {
        return name != null && name.matches("[0-9a-f]{40}") && new File(uploads, name).isFile();
    }

    private String photo(JsonObject body, String key) {
        JsonElement photo = body.get(key);
        if (photo == null || !photo.isJsonObject()) {
            return text(body, key);
        }
        JsonObject item = photo.getAsJsonObject();
        String file = text(item, "img_file");
        String type = text(item, "img_file_type");
        if (!"0".equals(text(item, "img_file_source"))) {
            return file;
        }
        String[] held = file == null ? new String[]{type, latest.get(type)} : sessions.get(file);
        return held != null && held[0].equals(type) ? held[1] : null;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String decode(JsonObject fp, String key) throws IOException {
        String value = text(fp, key);
        return value == null ? null : URLDecoder.decode(value, "UTF-8");
    }

    private static JsonObject withId(JsonObject answer, JsonObject body) {
        if (answer.get("success").getAsString().equals("true")) {
            answer.addProperty("id_name", text(body, "id_name"));
            answer.addProperty("id_number", text(body, "id_number"));
        }
        return answer;
    }

    private static JsonObject ok(String message) {
        return answer("000000", message, true);
    }

    private static JsonObject answer(String code, String message, boolean success) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errorcode", code);
        answer.addProperty("message", message);
        answer.addProperty("success", String.valueOf(success));
        answer.addProperty("session_id", UUID.randomUUID().toString());
        return answer;
    }
}
