// 经纪人服务器的替身（stand-in for the broker server）：HTTP 部分。
// 在 127.0.0.1 上听，应用经 JVM 的 http.proxyHost/http.proxyPort 把请求发到这里：
// api.broker.example 的 ExecuteHandler.ashx?method=…，img.broker.example 的图片，page.broker.example 的页面。
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BrokerServer {

	private final HttpServer http;
	private final Broker broker;

	private BrokerServer(int port) throws IOException {
		try {
			broker = new Broker();
		} catch (JSONException e) {
			throw new IOException("server/data.json: " + e.getMessage(), e);
		}
		// 头和正文分两次写，不关Nagle每次应答要多等约40 ms
		System.setProperty("sun.net.httpserver.nodelay", "true");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (Exception e) {
					e.printStackTrace();
					send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes("UTF-8"));
				} finally {
					exchange.close();
				}
			}
		});
		http.start();
	}

	/** 在端口上启动（0：任一空闲端口，用 getPort() 取得） */
	public static BrokerServer start(int port) throws IOException {
		return new BrokerServer(port);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** 测试用：短信网关最后发给这个手机号的验证码（也打印在日志里） */
	public String lastCode(String tel) {
		synchronized (broker) {
			return broker.sent.get(tel);
		}
	}

	/** 测试用：这个手机号的经纪人登记的推送clientId（没有这个经纪人时为null） */
	public String clientIdOf(String tel) {
		synchronized (broker) {
			Broker.Agent a = broker.agentByTel(tel);
			return a == null ? null : a.clientId;
		}
	}

	/** 测试用：服务器的时钟往后拨几天（报备的过期由日期算出） */
	public void passDays(int days) {
		synchronized (broker) {
			broker.clockOffset += days * Broker.DAY;
		}
	}

	/** 测试用：项目经理改报备的状态（2带看、3成交、4放弃、5结算、9无效），应用里没有这个调用 */
	public void setReportState(int cid, int fid, int state) {
		try {
			broker.setState(cid, fid, state);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		BrokerServer server = start(Integer.parseInt(args[0]));
		System.out.println("broker server stand-in on 127.0.0.1:" + server.getPort()
				+ " (use it as the app's HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort() + ")");
	}

	private void serve(HttpExchange exchange) throws IOException, JSONException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost();
		if (host == null) {
			String header = exchange.getRequestHeaders().getFirst("Host");
			host = header == null ? "" : header.replaceAll(":\\d+$", "");
		}
		String path = uri.getRawPath();
		String page = broker.page("http://" + host + path);
		if ("api.broker.example".equals(host) && "/ExecuteHandler.ashx".equals(path)) {
			Map<String, String> p = query(uri.getRawQuery());
			byte[] body = "POST".equals(exchange.getRequestMethod()) ? exchange.getRequestBody().readAllBytes() : null;
			String answer = broker.call(p.get("method"), p, body).toString();
			System.out.println("[broker] " + p.get("method") + " -> " + (answer.length() > 300 ? answer.substring(0, 300) + "…" : answer));
			send(exchange, 200, "application/json; charset=utf-8", answer.getBytes("UTF-8"));
		} else if ("img.broker.example".equals(host)) {
			byte[] head = broker.headPicture(path);
			if (head != null) {
				send(exchange, 200, "image/jpeg", head);
			} else if (broker.isPicture(path)) {
				// Paths the data knows as pictures but has no stored head picture for get a
				// generated 120×80 PNG of one flat colour, not real image bytes. Any other path on
				// this host gets 404.
				send(exchange, 200, "image/png", placeholder(path));
			} else {
				send(exchange, 404, "text/plain", "no such picture".getBytes("UTF-8"));
			}
		} else if (page != null) {
			send(exchange, 200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
		} else {
			send(exchange, 404, "text/plain", ("not served here: " + uri).getBytes("UTF-8"));
		}
	}

	/** 查询串按UTF-8解码；没有的参数读作空串 */
	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> p = new HashMap<String, String>() {
			@Override
			public String get(Object key) {
				String v = super.get(key);
				return v == null ? "" : v;
			}
		};
		if (raw == null) return p;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return p;
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** 占位图：一张纯色PNG，颜色由地址算出 */
	static byte[] placeholder(String path) throws IOException {
		// Masking with 0x7f7f7f and then setting 0x404040 keeps each colour channel between 0x40
		// and 0x7f. For example, a hash byte of 0xff gives 0x7f and 0x00 gives 0x40, so every
		// placeholder is a mid-dark colour.
		int w = 120, h = 80, rgb = path.hashCode() & 0x7f7f7f | 0x404040;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(raw);
		for (int y = 0; y < h; y++) {
			z.write(0);
			for (int x = 0; x < w; x++) {
				z.write(rgb >> 16 & 0xff);
				z.write(rgb >> 8 & 0xff);
				z.write(rgb & 0xff);
			}
		}
		z.close();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		int32(ihdr, w);
		int32(ihdr, h);
		ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(png, "IHDR", ihdr.toByteArray());
		chunk(png, "IDAT", raw.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		int32(png, data.length);
		byte[] t = type.getBytes("US-ASCII");
		png.write(t);
		png.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int32(png, (int) crc.getValue());
	}

	private static void int32(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16 & 0xff);
		out.write(v >>> 8 & 0xff);
		out.write(v & 0xff);
	}
}
