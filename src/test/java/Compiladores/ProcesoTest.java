/*
 * Exercises the text-to-speech pipeline end to end, from an XML configuration and a generated ODT
 * document to the .aif files left in a fresh output folder. A stub voice server runs as a separate
 * Java process, and an in-process HTTP server placed in front of it as the JVM's HTTP proxy
 * records the decoded q text of every speech request in peticiones. Each test builds its inputs
 * with configuracion and documento, runs procesar, and then checks the recorded texts in order,
 * the sorted output file names, or the audio frame count read by tramas.
 */
package Compiladores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.sound.sampled.AudioSystem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.odftoolkit.odfdom.dom.element.draw.DrawTextBoxElement;
import org.odftoolkit.odfdom.dom.element.office.OfficeTextElement;
import org.odftoolkit.odfdom.dom.element.table.TableTableRowElement;
import org.odftoolkit.odfdom.dom.element.text.TextNoteElement;
import org.odftoolkit.odfdom.dom.element.text.TextPElement;
import org.odftoolkit.simple.TextDocument;

import com.sun.net.httpserver.HttpServer;

/**
 * Recorre el proceso tal como lo encadena VentDatos al pulsar Procesar. Las peticiones de voz van
 * por el proxy a un intermediario que anota cada texto pedido y lo pasa al servidor de voz de
 * stubs/.
 */
public class ProcesoTest {

	private static Process servidorVoz;
	private static HttpServer intermediario;
	/**
	 * Synchronized because the proxy handler adds from the HTTP server's thread while tests read
	 * from the test thread; it is cleared before each test, so it holds every request made during
	 * that test.
	 */
	private static final List<String> peticiones = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Output folder of the most recent procesar call, which tramas reads from.
	 */
	private File salida;

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	@BeforeClass
	public static void arrancarServidorVoz() throws Exception {
		// Port argument 0 makes the stub bind a free port chosen by the system; its stderr goes to
		// this process's console.
		servidorVoz = new ProcessBuilder("java", "stubs/TtsServer.java", "0")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the stub prints its first line, which it does only after its server has
		// started, so requests can be sent once this returns.
		String linea = new BufferedReader(new InputStreamReader(servidorVoz.getInputStream())).readLine();
		// Stripping every non-digit from that line leaves only the port number.
		String servidor = "http://localhost:" + linea.replaceAll("\\D", "") + "/translate_tts?";
		intermediario = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		intermediario.createContext("/translate_tts", intercambio -> {
			String consulta = intercambio.getRequestURI().getRawQuery();
			// The regex keeps only the raw value of the q parameter wherever it sits in the query,
			// which is then URL-decoded; for example "tl=es&q=Hola%20mundo" is recorded as "Hola
			// mundo".
			peticiones.add(URLDecoder.decode(consulta.replaceAll("^(.*&)?q=([^&]*).*$", "$2"), StandardCharsets.UTF_8));
			// NO_PROXY is needed because the proxy system properties set below would otherwise
			// send this forwarded request back into the intermediary itself.
			byte[] mp3 = new URL(servidor + consulta).openConnection(Proxy.NO_PROXY).getInputStream().readAllBytes();
			intercambio.sendResponseHeaders(200, mp3.length);
			intercambio.getResponseBody().write(mp3);
			intercambio.close();
		});
		intermediario.start();
		System.setProperty("http.proxyHost", "localhost");
		// The intermediary was bound to port 0, so its real port is only known from its address
		// after creation.
		System.setProperty("http.proxyPort", String.valueOf(intermediario.getAddress().getPort()));
	}

	@AfterClass
	public static void pararServidorVoz() {
		intermediario.stop(0);
		servidorVoz.destroy();
	}

	@Before
	public void vaciarPeticiones() {
		peticiones.clear();
	}

	/**
	 * Writes an Audio configuration whose element texts are inserted verbatim, so tests can pass
	 * malformed values or raw inner XML for a group.
	 */
	private String configuracion(String idioma, String imagen, String unico, String prefijo, String nota,
			String grupo) throws Exception {
		File fichero = carpeta.newFile();
		Files.writeString(fichero.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Audio><Idioma>" + idioma
				+ "</Idioma><Imagen>" + imagen + "</Imagen><Unico>" + unico + "</Unico><Prefijo>" + prefijo
				+ "</Prefijo><Nota>" + nota + "</Nota><Traducir><Tgrupo>" + grupo + "</Tgrupo></Traducir></Audio>\n");
		return fichero.getPath();
	}

	/**
	 * Defaults to Spanish, no images, prefix "doc" and no notes; groups are joined so that two
	 * arguments A and B become <Tgrupo>A</Tgrupo><Tgrupo>B</Tgrupo>.
	 */
	private String configuracion(String unico, String... grupos) throws Exception {
		return configuracion("es", "NO", unico, "doc", "NO", String.join("</Tgrupo><Tgrupo>", grupos));
	}

	private String documento(Consumer<OfficeTextElement> contenido) throws Exception {
		TextDocument doc = TextDocument.newTextDocument();
		OfficeTextElement raiz = doc.getContentRoot();
		// Drops the last child the new document starts with, before contenido adds its own
		// elements.
		raiz.removeChild(raiz.getLastChild());
		contenido.accept(raiz);
		// A unique name inside the rule's folder allows several documents per test and deletes
		// them with the folder.
		File fichero = File.createTempFile("entrada", ".odt", carpeta.getRoot());
		doc.save(fichero);
		return fichero.getPath();
	}

	private static Consumer<OfficeTextElement> parrafos(String... textos) {
		return raiz -> {
			for (String texto : textos) {
				raiz.newTextPElement().setTextContent(texto);
			}
		};
	}

	/** Los pasos de VentDatos tras sus comprobaciones; devuelve los .aif escritos. */
	private List<String> procesar(String config, String odt) throws Exception {
		// A new folder on every call means the listing below contains only this run's files;
		// sorting makes the comparison independent of directory order.
		salida = new File(carpeta.newFolder(), "salida");
		GestFiles gestfil = new GestFiles();
		gestfil.initialize(odt, salida.getPath());
		gestfil.generarDirs();
		Analyser analiser = new Analyser(config);
		// Processing continues only if the configuration check reports code 0.
		assertEquals(0, analiser.informarConfig());
		OpenDocument op = new OpenDocument(gestfil.getInputPath().toString());
		op.trtDocumento(analiser, gestfil.getOutputPath().toString(), gestfil.getDirTmp());
		op.close();
		// Runs after op.close so the temporary directory is removed once the document is no longer
		// in use.
		gestfil.delete();
		String[] nombres = salida.list();
		Arrays.sort(nombres);
		return Arrays.asList(nombres);
	}

	private long tramas(String nombre) throws Exception {
		// A positive frame count shows that the file decodes as audio and is not empty.
		return AudioSystem.getAudioInputStream(new File(salida, nombre)).getFrameLength();
	}

	@Test
	public void gestFilesCreaSalidaYTemporalYBorraElTemporal() {
		// Neither "nueva" nor "salida" exists yet, so generarDirs must create the missing parent
		// folders as well.
		Path salida = carpeta.getRoot().toPath().resolve("nueva/salida");
		GestFiles gestfil = new GestFiles();
		gestfil.initialize("entrada.odt", salida.toString());
		gestfil.generarDirs();
		assertTrue(Files.isDirectory(salida));
		assertTrue(Files.isDirectory(gestfil.getDirTmp()));
		gestfil.delete();
		assertFalse(Files.exists(gestfil.getDirTmp()));
		assertTrue(Files.isDirectory(salida));
	}

	@Test
	public void analyserValidaYLeeLaConfiguracion() throws Exception {
		Path config = Path.of(configuracion("es", "SI", "NO", "pre", "SI", "<Tipo>pa</Tipo><Rango/>"));
		// Guardada con la marca de orden de bytes de UTF-8 delante de la declaración XML
		Files.writeString(config, "\uFEFF" + Files.readString(config));
		Analyser analiser = new Analyser(config.toString());
		assertEquals(0, analiser.informarConfig());
		assertEquals("es", analiser.getIdioma());
		assertEquals("Castellano", analiser.getIdiomaText());
		assertTrue(analiser.getImagen());
		assertFalse(analiser.getUnico());
		assertEquals("pre", analiser.getPrefijo());
		assertTrue(analiser.getNota());
	}

	@Test
	public void informarConfigDaUnCodigoPorElementoErroneo() throws Exception {
		String grupo = "<Tipo>pa</Tipo><Rango/>";
		assertEquals(1, new Analyser(configuracion("xx", "SI", "SI", "p", "SI", grupo)).informarConfig());
		assertEquals(2, new Analyser(configuracion("en", "si", "SI", "p", "SI", grupo)).informarConfig());
		// Imagen " NO " is accepted despite its spaces, so the reported code 3 comes from Unico
		// "X".
		assertEquals(3, new Analyser(configuracion("en", " NO ", "X", "p", "SI", grupo)).informarConfig());
		assertEquals(4, new Analyser(configuracion("en", "NO", "NO", "  ", "SI", grupo)).informarConfig());
		assertEquals(5, new Analyser(configuracion("en", "NO", "NO", "p", "", grupo)).informarConfig());
	}

	@Test
	public void documentoAVozEscribeUnAifPorRango() throws Exception {
		// Inicio 1 with Final 0 covers both paragraphs, and the test expects both to be spoken in
		// order into a single file.
		List<String> aifs = procesar(configuracion("NO", "<Tipo>pa</Tipo><Rango><Inicio>1</Inicio><Final>0</Final></Rango>"),
				documento(parrafos("Hola mundo.", "Segundo párrafo.")));
		assertEquals(Arrays.asList("Hola mundo.", "Segundo párrafo."), peticiones);
		assertEquals(Arrays.asList("docG1PA1.aif"), aifs);
		assertTrue(tramas("docG1PA1.aif") > 0);
	}

	@Test
	public void nombresDeArchivosConUnicoNoYSi() throws Exception {
		String odt = documento(raiz -> {
			raiz.newTextHElement(1).setTextContent("Título");
			raiz.newTextPElement().setTextContent("Texto");
		});
		String[] grupos = { "<Tipo>he</Tipo><Rango><Prefijo-rango>Cab</Prefijo-rango></Rango><Tipo>pa</Tipo><Rango/>",
				"<Tipo>pa</Tipo><Rango/><Tipo>he</Tipo><Rango/>" };
		// Expected names combine the prefix "doc", the group number, and either the range's
		// Prefijo-rango or a type code.
		assertEquals(Arrays.asList("docG1Cab.aif", "docG1PA1.aif", "docG2HE2.aif", "docG2PA2.aif"),
				procesar(configuracion("NO", grupos), odt));
		assertEquals(Arrays.asList("docG1.aif", "docG2.aif"),
				procesar(configuracion("SI", grupos), documento(parrafos("Texto"))));
	}

	@Test
	public void inicioYFinalEligenLosElementosNumerados() throws Exception {
		procesar(configuracion("SI", "<Tipo>pa</Tipo><Rango><Inicio>2</Inicio><Final>3</Final></Rango>"
				+ "<Tipo>pa</Tipo><Rango><Inicio>4</Inicio><Final>0</Final></Rango>"
				+ "<Tipo>pa</Tipo><Rango><Final>1</Final></Rango>"),
				documento(parrafos("uno", "dos", "tres", "cuatro", "cinco")));
		// The three ranges are spoken in configuration order: paragraphs 2–3, then 4 to the end
		// through Final 0, then up to paragraph 1, giving dos, tres, cuatro, cinco, uno.
		assertEquals(Arrays.asList("dos", "tres", "cuatro", "cinco", "uno"), peticiones);
	}

	@Test
	public void cadaTipoEligeSusElementos() throws Exception {
		String odt = documento(raiz -> {
			raiz.newTextPElement().setTextContent("parrafo");
			raiz.newTextHElement(1).setTextContent("titulo");
			raiz.newTextListElement().newTextListItemElement().newTextPElement().setTextContent("lista");
			TableTableRowElement fila = raiz.newTableTableElement().newTableTableRowElement();
			fila.newTableTableCellElement(0, "string").newTextPElement().setTextContent("celda");
			raiz.newTextTableOfContentElement("indice").newTextIndexBodyElement().newTextPElement()
					.setTextContent("entrada");
			raiz.newTextSectionElement("s", "seccion").newTextPElement().setTextContent("seccion");
		});
		StringBuilder grupo = new StringBuilder();
		for (String tipo : new String[] { "pa", "he", "li", "ta", "tc", "se", "to" }) {
			grupo.append("<Tipo>").append(tipo).append("</Tipo><Rango/>");
		}
		procesar(configuracion("SI", grupo.toString()), odt);
		List<String> textos = new ArrayList<String>();
		for (String peticion : peticiones) {
			// Requests are trimmed before comparing, so any whitespace the extraction adds around
			// an element's text does not affect the check.
			textos.add(peticion.trim());
		}
		assertEquals(Arrays.asList("parrafo", "titulo", "lista", "celda", "entrada", "seccion",
				"parrafo", "titulo", "lista", "celda", "entrada", "seccion"), textos);
	}

	@Test
	public void imagenYNotaAnadenDibujosYNotas() throws Exception {
		String odt = documento(raiz -> {
			TextPElement p = raiz.newTextPElement();
			p.setTextContent("texto");
			DrawTextBoxElement caja = p.newDrawFrameElement().newDrawTextBoxElement();
			caja.newTextPElement().setTextContent("dibujo");
			TextNoteElement nota = p.newTextNoteElement("footnote");
			nota.newTextNoteCitationElement().setTextContent("1");
			nota.newTextNoteBodyElement().newTextPElement().setTextContent("nota");
		});
		String grupo = "<Tipo>pa</Tipo><Rango/>";
		procesar(configuracion("es", "NO", "SI", "doc", "NO", grupo), odt);
		procesar(configuracion("es", "SI", "SI", "doc", "NO", grupo), odt);
		procesar(configuracion("es", "NO", "SI", "doc", "SI", grupo), odt);
		// peticiones is not cleared between the three runs, so it holds one request per run: plain
		// text, text with the frame's text, and text with the note's body.
		assertEquals(Arrays.asList("texto", "texto  dibujo", "texto nota "), peticiones);
	}

	@Test
	public void textoLargoSeCortaYUnCaracterSeDice() throws Exception {
		// Eighteen copies of "palabra " plus "final" make 149 characters, more than the 100
		// allowed per request, so the text must be split in two at a space.
		String largo = "palabra ".repeat(18) + "final";
		String sinEspacios = "你好".repeat(12);
		procesar(configuracion("NO", "<Tipo>pa</Tipo><Rango><Final>1</Final></Rango><Rango><Inicio>2</Inicio><Final>0</Final></Rango>"),
				documento(parrafos(largo, "A", sinEspacios)));
		// Two requests for the long paragraph, one for "A" and three for the 24 characters without
		// spaces make six.
		assertEquals(6, peticiones.size());
		assertTrue(peticiones.get(0).length() <= 100 && peticiones.get(1).length() <= 100);
		assertEquals(largo, peticiones.get(0) + " " + peticiones.get(1));
		assertEquals("A", peticiones.get(2));
		// Sin espacios se corta entre caracteres, sin partir su codificación
		assertEquals(sinEspacios, String.join("", peticiones.subList(3, 6)));
		assertTrue(tramas("docG1PA2.aif") > 0);
	}
}
