/*
 * Sustituto local del servidor de voz (translate_tts) al que llama ProcesoTTS, que no se alcanza
 * desde aquí. No es parte del programa: se arranca aparte con
 *     java stubs/TtsServer.java <puerto>
 * y el programa le envía sus peticiones como a un proxy (-Dhttp.proxyHost, -Dhttp.proxyPort).
 * Responde a GET /translate_tts?q=<texto>&tl=<idioma> con audio/mpeg: el texto dicho por
 * espeak-ng con la voz del idioma (la voz por defecto si espeak-ng no tiene esa) y codificado en
 * MP3 mono por lame.
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TtsServer {

	public static void main(String[] args) throws IOException {
		HttpServer servidor = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		servidor.createContext("/translate_tts", TtsServer::responder);
		servidor.start();
		System.out.println("Servidor de voz en el puerto " + servidor.getAddress().getPort());
	}

	private static void responder(HttpExchange intercambio) throws IOException {
		try {
			Map<String, String> parametros = new HashMap<String, String>();
			String consulta = intercambio.getRequestURI().getRawQuery();
			for (String par : (consulta == null ? "" : consulta).split("&")) {
				String[] claveValor = par.split("=", 2);
				if (claveValor.length == 2) {
					parametros.put(claveValor[0], URLDecoder.decode(claveValor[1], StandardCharsets.UTF_8));
				}
			}
			byte[] texto = parametros.getOrDefault("q", "").getBytes(StandardCharsets.UTF_8);
			byte[] wav = ejecutar(texto, "espeak-ng", "-v", parametros.getOrDefault("tl", "es"), "--stdout");
			if (wav.length == 0) {
				// espeak-ng no tiene voz para ese código: se usa su voz por defecto
				wav = ejecutar(texto, "espeak-ng", "--stdout");
			}
			byte[] mp3 = ejecutar(wav, "lame", "--quiet", "-m", "m", "-", "-");
			intercambio.getResponseHeaders().set("Content-Type", "audio/mpeg");
			intercambio.sendResponseHeaders(200, mp3.length);
			intercambio.getResponseBody().write(mp3);
		} catch (InterruptedException e) {
			intercambio.sendResponseHeaders(500, -1);
		} finally {
			intercambio.close();
		}
	}

	/**
	 * Ejecuta la orden dándole la entrada por su entrada estándar y devuelve su salida estándar.
	 */
	private static byte[] ejecutar(byte[] entrada, String... orden) throws IOException, InterruptedException {
		Process proceso = new ProcessBuilder(orden).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		new Thread(() -> {
			try (OutputStream os = proceso.getOutputStream()) {
				os.write(entrada);
			} catch (IOException e) {
				// la orden terminó sin leer toda la entrada
			}
		}).start();
		byte[] salida = proceso.getInputStream().readAllBytes();
		proceso.waitFor();
		return salida;
	}
}
