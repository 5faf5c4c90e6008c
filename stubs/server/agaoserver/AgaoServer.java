// Stand-in for the app's server, written for tests and local runs (state in memory, seeds in stubs/server/data).
// Run: java stubs/server/agaoserver/AgaoServer.java [port]  (-Dagao.data=<folder> picks another seed folder)
package agaoserver;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;

@SuppressWarnings("unchecked")
public class AgaoServer {
    static final int PAGE = 4;
    static final Charset UTF8 = StandardCharsets.UTF_8, ISO = StandardCharsets.ISO_8859_1;
    final HttpServer http;
    final Path data;
    final List<Map<String, Object>> pics, sliders, tests, subcats, sucais;
    final Map<String, String> sessions = new HashMap<>(); // session -> user name
    final Map<String, Set<String>> favours = new HashMap<>(); // user name -> favoured picture uuids
    final Map<String, Integer> downloads = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();

    public static AgaoServer start(int port) {
        try {
            return new AgaoServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    AgaoServer(int port) throws IOException {
        data = Paths.get(System.getProperty("agao.data", "stubs/server/data")).toAbsolutePath().normalize();
        Map<String, Object> home = (Map<String, Object>) new Json(Files.readString(data.resolve("home.json"))).read();
        Map<String, Object> sc = (Map<String, Object>) new Json(Files.readString(data.resolve("sucai.json"))).read();
        pics = (List<Map<String, Object>>) home.get("pics");
        sliders = (List<Map<String, Object>>) home.get("sliders");
        tests = (List<Map<String, Object>>) home.get("tests");
        subcats = (List<Map<String, Object>>) sc.get("subcats");
        sucais = (List<Map<String, Object>>) sc.get("sucais");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        AgaoServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("AgaoServer at http://127.0.0.1:" + s.port() + " (data " + s.data + ")");
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Map<String, byte[]> files = new HashMap<>();
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/")) multipart(body, ct, q, files);
            else if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) q.putAll(query(new String(body, UTF8)));
            byte[] out;
            String type = "application/json; charset=utf-8";
            if (path.startsWith("/img/")) {
                out = path.startsWith("/img/up/") ? uploads.get(path.substring(8).replace(".png", "")) : file(path);
                type = path.endsWith(".png") ? "image/png" : "image/jpeg";
            } else if (path.startsWith("/mobile/")) {
                String html = page(path.substring(8), q);
                out = html == null ? null : html.getBytes(UTF8);
                type = "text/html; charset=utf-8";
            } else {
                Map<String, Object> ans = api(path, q, files);
                out = ans == null ? null : Json.write(ans).getBytes(UTF8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
            if (out != null) ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    byte[] file(String path) throws IOException {
        Path p = data.resolve(path.substring(1)).normalize();
        return p.startsWith(data.resolve("img")) && Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
    }

    Map<String, Object> api(String path, Map<String, String> q, Map<String, byte[]> files) throws Exception {
        String user = sessions.get(q.getOrDefault("session", ""));
        String type = q.getOrDefault("catname", "");
        switch (path) {
            case "/api/login": {
                String name = q.getOrDefault("name", "").trim();
                if (name.isEmpty()) return fail("请输入名字");
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.put(session, name);
                return ok("登录成功", "user", map("name", name, "session", session),
                        "launchlink", "/mobile/recommend", "launchtitle", "推荐");
            }
            case "/api/homelist": {
                List<Object> out = new ArrayList<>();
                Set<String> fav = favours.getOrDefault(user, Set.of());
                for (Map<String, Object> p : page(pics, q)) {
                    Map<String, Object> m = new LinkedHashMap<>(p);
                    m.put("favored", fav.contains(p.get("uuid")) ? 1 : 0);
                    out.add(m);
                }
                return ok("", "pics", out, "sliders", sliders);
            }
            case "/api/favorpic": {
                if (user == null) return fail("请先登录");
                Map<String, Object> p = find(pics, "uuid", q.get("uuid"));
                if (p == null) return fail("图片不存在");
                Set<String> fav = favours.computeIfAbsent(user, k -> new HashSet<>());
                boolean on = fav.add((String) p.get("uuid"));
                if (!on) fav.remove(p.get("uuid"));
                int count = Math.max(0, ((Number) p.get("favorcount")).intValue() + (on ? 1 : -1));
                p.put("favorcount", count);
                return ok(on ? "已喜欢" : "已取消", "favored", on ? 1 : 0, "favorcount", count);
            }
            case "/api/sucaidownload": {
                Map<String, Object> s = find(sucais, "uuid", q.get("uuid"));
                if (s == null) s = find(sucais, "id", q.get("uuid"));
                if (s == null) return fail("素材不存在");
                return ok("", "downloadcount", downloads.merge((String) s.get("uuid"), 1, Integer::sum));
            }
            case "/api/catsucai":
                return ok("", "sucais", page(select(sucais, "sucaitype", type), q));
            case "/api/catrandomsucai": {
                List<Map<String, Object>> l = select(sucais, "sucaitype", type);
                Collections.shuffle(l);
                return ok("", "sucais", l);
            }
            case "/api/subcat":
                return ok("", "subcats", select(subcats, "type", type));
            case "/api/subandsucai": {
                Map<String, Object> cat = find(subcats, "id", q.get("catid"));
                if (cat == null) return fail("分类不存在");
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> c : select(subcats, "type", (String) cat.get("type")))
                    list.add(map("name", c.get("name"), "sucais", select(sucais, "catid", (String) c.get("id"))));
                return ok("", "list", list);
            }
            case "/api/publishpic": {
                if (user == null) return fail("请先登录");
                byte[] pic = files.get("pic0");
                if (pic == null || !md5(pic).equalsIgnoreCase(q.getOrDefault("sig0", ""))) return fail("图片校验失败");
                String uuid = UUID.randomUUID().toString().replace("-", "");
                uploads.put(uuid, pic);
                pics.add(0, map("uuid", uuid, "picurl", "/img/up/" + uuid + ".png", "uname", user, "favorcount", 0));
                return ok("发布成功", "uuid", uuid);
            }
            case "/api/posttest":
                return ok("", "items", tests);
        }
        return null;
    }

    static <T> List<T> page(List<T> l, Map<String, String> q) {
        int p = 0;
        try {
            p = Math.max(0, Integer.parseInt(q.getOrDefault("page", "0")));
        } catch (NumberFormatException e) { /* page 0 */ }
        return new ArrayList<>(l.subList(Math.min(l.size(), p * PAGE), Math.min(l.size(), p * PAGE + PAGE)));
    }

    static Map<String, Object> find(List<Map<String, Object>> l, String key, String value) {
        List<Map<String, Object>> r = select(l, key, value);
        return r.isEmpty() ? null : r.get(0);
    }

    static List<Map<String, Object>> select(List<Map<String, Object>> l, String key, String value) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : l) if (Objects.equals(m.get(key), value)) out.add(m);
        return out;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(String tip, Object... kv) {
        Map<String, Object> m = map("success", true, "tip", tip);
        m.putAll(map(kv));
        return m;
    }

    static Map<String, Object> fail(String tip) {
        return map("success", false, "tip", tip);
    }

    static String md5(byte[] b) throws Exception {
        return String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (kv.isEmpty()) continue;
            q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF8));
        }
        return q;
    }

    // Multipart form: text parts go to q, parts with a filename go to files.
    static void multipart(byte[] body, String ct, Map<String, String> q, Map<String, byte[]> files) {
        String bd = ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + bd).getBytes(ISO);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length + 2, next = indexOf(body, delim, start);
            if (next < 0) break;
            int he = indexOf(body, "\r\n\r\n".getBytes(ISO), start);
            if (he > 0 && he < next) {
                String head = new String(body, start, he - start, UTF8);
                byte[] part = Arrays.copyOfRange(body, he + 4, next - 2);
                String name = attr(head, "name"), filename = attr(head, "filename");
                if (name != null) {
                    if (filename != null) files.put(name, part);
                    else q.put(name, new String(part, UTF8));
                }
            }
            at = next;
        }
    }

    static String attr(String head, String key) {
        int i = head.indexOf("; " + key + "=\"");
        if (i < 0) return null;
        i += key.length() + 4;
        return head.substring(i, head.indexOf('"', i));
    }

    static int indexOf(byte[] b, byte[] p, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    String page(String name, Map<String, String> q) {
        StringBuilder b = new StringBuilder();
        switch (name) {
            case "login":
                b.append(LOGIN);
                break;
            case "recommend":
                for (Map<String, Object> p : pics) b.append(picItem(p));
                break;
            case "userpic": {
                Map<String, Object> p = find(pics, "uuid", q.get("uuid"));
                if (p == null) b.append("<p>没有这张图片</p>");
                else b.append("<img src=\"").append(esc(p.get("picurl"))).append("\" width=240><p>作者 ").append(esc(p.get("uname")))
                        .append("</p><p>喜欢 ").append(p.get("favorcount")).append("</p>");
                break;
            }
            case "memcenter": {
                String user = sessions.get(q.getOrDefault("session", ""));
                if (user == null) {
                    b.append("<p><a href=\"/mobile/login\">登录</a></p>");
                    break;
                }
                b.append("<h3>").append(esc(user)).append("</h3>");
                for (Map<String, Object> p : select(pics, "uname", user)) b.append(picItem(p));
                b.append("<p><button onclick=\"wsapp.call('logout','[]')\">退出登录</button></p>");
                break;
            }
            case "reslist": {
                String type = q.getOrDefault("type", ""), catid = q.getOrDefault("catid", "");
                List<Map<String, Object>> cats = select(subcats, "type", type);
                if (catid.isEmpty() && !cats.isEmpty()) catid = (String) cats.get(0).get("id");
                Map<String, Object> args = new LinkedHashMap<>();
                for (Map<String, Object> s : select(sucais, "sucaitype", type)) {
                    if (!cats.isEmpty() && !catid.equals(s.get("catid"))) continue;
                    String id = (String) s.get("id");
                    args.put(id, Arrays.asList(s.get("catid"), id, s.get("url"), s.get("thumburl"), s.get("uname"), s.get("name"),
                            "need", String.valueOf(s.get("yoffset"))));
                    b.append("<div class=it><img src=\"").append(esc(s.get("thumburl"))).append("\" onclick=\"clk('").append(esc(id))
                            .append("')\"><br>").append(esc(s.get("name"))).append(" <span id=\"mk_").append(esc(id)).append("\">need</span></div>");
                }
                b.append(RESLIST.replace("ARGS", Json.write(args)));
                break;
            }
            default:
                return null;
        }
        return "<!DOCTYPE html><html><head><meta charset=utf-8><meta name=viewport content=\"width=device-width\">"
                + "<style>.it{display:inline-block;margin:4px;text-align:center}</style></head><body>" + b + "</body></html>";
    }

    static String picItem(Map<String, Object> p) {
        return "<div class=it><a href=\"/mobile/userpic?uuid=" + esc(p.get("uuid")) + "\"><img src=\"" + esc(p.get("picurl"))
                + "\" width=120></a><br>" + esc(p.get("uname")) + " ♥" + p.get("favorcount") + "</div>";
    }

    static final String LOGIN = """
    <form onsubmit="return go()"><input id=n placeholder="名字"> <button>登录</button></form><p id=r></p>
    <script>
    function go(){var x=new XMLHttpRequest();
     x.open('GET','/api/login?name='+encodeURIComponent(document.getElementById('n').value));
     x.onload=function(){var o=JSON.parse(x.responseText);document.getElementById('r').textContent=o.success?'已登录':o.tip;
      if(o.success&&window.wsapp)wsapp.call('login',JSON.stringify([o]));};
     x.send();return false;}
    </script>""";

    static final String RESLIST = """
    <div id=mysec style="display:none"><h4>我的</h4><div id=my></div></div>
    <p><button onclick="wsapp.call('pickImage','[]')">相册</button> <button onclick="wsapp.call('takePhoto','[]')">拍照</button>
     <button onclick="del()">删除选中</button></p>
    <script>
    var S=ARGS;function $(i){return document.getElementById(i);}
    function clk(k){wsapp.call('sucaiClick',JSON.stringify(S[k]));}
    function setMark(id,m){if(S[id])S[id][6]=m;var e=$('mk_'+id);if(e)e.textContent=m;}
    function setDownloadProgress(id,p){var e=$('mk_'+id);if(e)e.textContent=p+'%';}
    function addMyItem(sub,id,thumb,url,w,h){var k='my'+id;if(S[k])return;S[k]=[sub,id,url,thumb,'','','downloaded','0'];
     var d=document.createElement('div'),c=document.createElement('input'),i=document.createElement('img');
     d.className='it';d.id='it_'+k;c.type='checkbox';c.value=id;i.src=thumb.replace(/^WsLocalIMG/,'file://');i.width=60;
     i.onclick=function(){clk(k);};d.appendChild(c);d.appendChild(i);$('my').appendChild(d);}
    function deleteSucaiSucc(ids){var a=String(ids).split(',');for(var j=0;j<a.length;j++){var e=$('it_my'+a[j]);
     if(e)e.parentNode.removeChild(e);delete S['my'+a[j]];setMark(a[j],'need');}fixbyaftercontent();}
    function fixbyaftercontent(){$('mysec').style.display=$('my').children.length?'':'none';}
    function del(){var cs=$('my').getElementsByTagName('input'),a=[];
     for(var j=0;j<cs.length;j++)if(cs[j].checked)a.push(cs[j].value);
     if(a.length)wsapp.call('deleteLocalSucais',JSON.stringify([a.join(',')]));}
    </script>""";

    // Tiny JSON reader (objects -> LinkedHashMap, arrays -> ArrayList, integers -> Long) and writer.
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object read() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == (c == '{' ? '}' : ']')) i++;
                else do {
                    ws();
                    if (c == '[') l.add(read());
                    else {
                        String k = str();
                        ws();
                        i++; // ':'
                        m.put(k, read());
                    }
                    ws();
                } while (s.charAt(i++) == ',');
                return c == '{' ? m : l;
            }
            if (c == '"') return str();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) {
                    i += w.length();
                    return w.equals("null") ? null : Boolean.valueOf(w);
                }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw new IllegalArgumentException("bad json at " + st);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        String str() {
            StringBuilder b = new StringBuilder();
            i++;
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') b.append(c);
                else if ((c = s.charAt(i++)) == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
            }
            return b.toString();
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(b, o);
            return b.toString();
        }

        static void write(StringBuilder b, Object o) {
            if (o instanceof String) {
                b.append('"');
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20 || c == '<') b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else if (o instanceof Map || o instanceof Collection) {
                boolean isMap = o instanceof Map;
                b.append(isMap ? '{' : '[');
                int n = 0;
                for (Object x : isMap ? ((Map<String, Object>) o).entrySet() : (Collection<Object>) o) {
                    if (n++ > 0) b.append(',');
                    if (isMap) {
                        write(b, ((Map.Entry<String, Object>) x).getKey());
                        b.append(':');
                        x = ((Map.Entry<String, Object>) x).getValue();
                    }
                    write(b, x);
                }
                b.append(isMap ? '}' : ']');
            } else b.append(o); // numbers, booleans, null
        }
    }
}
