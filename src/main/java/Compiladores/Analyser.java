/*
 * Reads an XML configuration file, inserts a DOCTYPE that points at Audio.dtd, and parses it with
 * DTD validation into a DOM. The constructor builds the DOM and fills the table of language codes.
 * informarConfig must be called next: it reads the /Audio Idioma, Imagen, Unico, Prefijo and Nota
 * elements through XPath into fields, checking them in that order and stopping at the first
 * invalid one. Until it succeeds, the getters for those settings return null unless a setter was
 * called. An XML error or validation error shows a dialog and ends the process.
 */
package Compiladores;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

	/**
	 * Analiza el fichero XML de entrada
	 * 
	 */


public class Analyser {
	Document documentoValidado;
	private String idioma;
	private Boolean imagen;
	private Boolean unico;
	private String prefijo;
	private Boolean nota;
	/**
	 * Maps language codes to display names. Its keys are the only Idioma values that
	 * informarConfig accepts, and matching is exact and case-sensitive, so "zh-CN" is accepted but
	 * "zh-cn" is not.
	 */
	private Hashtable<String, String> tablaIdioma = new Hashtable<String, String>();

	/**
	 * Constructor
	 * 
	 * Construye y valida el DOM del fichero XML de entrada y rellena la tabla
	 * de idiomas.
	 * 
	 * @param pathXMLIn
	 *            Fichero XML de entrada
	 */
	public Analyser(String pathXMLIn) {
		// A parse or validation failure inside analyzeXML ends the process, so the constructor
		// only returns once a document has been parsed.
		analyzeXML(pathXMLIn);
		contruirTabla();
	}

	public Document getDocumentoValidado() {
		return documentoValidado;
	}

	/**
	 * Informa de la configuracion del fichero de entrada y asigna valores a las
	 * variables de configuracion de idioma, prefijo, imagen, etc.
	 * 
	 * Devuelve 0 si la configuración es correcta, un código distinto de 0
	 * según el elemento erróneo, o 6 si falla la evaluación XPath.
	 * 
	 * @return resultado del analisis
	 */
	public int informarConfig() {
		// Result codes: 0 is valid, 1 is an unknown language, 2 is Imagen, 3 is Unico, 4 is an
		// empty Prefijo, 5 is Nota and 6 is an XPath failure.
		int resultado = 0;
		XPathFactory aXPF = XPathFactory.newInstance();
		XPath aXPath = aXPF.newXPath();
		try {
			XPathExpression aExpr = aXPath.compile("/Audio/Idioma");
			Node aNodo = (Node) aExpr.evaluate(documentoValidado,
					XPathConstants.NODE);
			String valor = aNodo.getTextContent();
			// Idioma is matched without trim, so " es" gives 1, while the later elements are
			// trimmed before comparison.
			if (tablaIdioma.containsKey(valor)) {
				setIdioma(valor);
				aExpr = aXPath.compile("/Audio/Imagen");
				aNodo = (Node) aExpr.evaluate(documentoValidado,
						XPathConstants.NODE);
				valor = new String(aNodo.getTextContent());
				// Only the exact uppercase values "SI" and "NO" are accepted after trimming, so
				// "si" returns 2.
				if (valor.trim().equals("SI")) {
					setImagen(true);
				} else if (valor.trim().equals("NO")) {
					setImagen(false);
				} else {
					// An early return leaves the fields set by earlier checks in place and the
					// later fields untouched.
					resultado = 2;
					return resultado;
				}
				aExpr = aXPath.compile("/Audio/Unico");
				aNodo = (Node) aExpr.evaluate(documentoValidado,
						XPathConstants.NODE);
				valor = aNodo.getTextContent();
				if (valor.trim().equals("SI")) {
					setUnico(true);
				} else if (valor.trim().equals("NO")) {
					setUnico(false);
				} else {
					resultado = 3;
					return resultado;
				}
				aExpr = aXPath.compile("/Audio/Prefijo");
				aNodo = (Node) aExpr.evaluate(documentoValidado,
						XPathConstants.NODE);
				valor = aNodo.getTextContent();
				// Blank is tested on the trimmed text, but the untrimmed text is stored, so " x "
				// is kept with its spaces.
				if (!valor.trim().equals("")) {
					setPrefijo(valor);
				} else {
					resultado = 4;
					return resultado;
				}
				aExpr = aXPath.compile("/Audio/Nota");
				aNodo = (Node) aExpr.evaluate(documentoValidado,
						XPathConstants.NODE);
				valor = aNodo.getTextContent();
				if (valor.trim().equals("SI")) {
					setNota(true);
				} else if (valor.trim().equals("NO")) {
					setNota(false);
				} else {
					resultado = 5;
					return resultado;
				}
			} else {
				resultado = 1;
				return resultado;
			}
		} catch (XPathExpressionException e) {
			// The compile or evaluate failure is shown raw in a dialog before returning 6.
			JOptionPane.showMessageDialog(null, e);
			resultado = 6;
			return resultado;
		}
		return resultado;
	}

	/**
	 * Analiza el fichero XML contra el fichero DTD asociado. Informa por medio
	 * de un error genérico si el analizador XML contra DTD no existe o no ha
	 * podido leer el fichero XML de entrada.
	 * 
	 * @param fXMLIn
	 *            fichero de entrada
	 */
	private void analyzeXML(String fXMLIn) {
		BufferedReader reader = null;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Validation only takes effect because a DOCTYPE is added below; otherwise the parser
			// has no DTD to check against.
			dbFactory.setValidating(true);
			dbFactory.setNamespaceAware(true);

			DocumentBuilder db = dbFactory.newDocumentBuilder();

			// Error and fatalError end the process from inside parse, while warnings only show a
			// dialog and parsing continues.
			ErrorHandler eh = new MyErrorHandler();
			db.setErrorHandler(eh);

			// Read all lines of the XML file and add a DOCTYPE tag for DTD
			// validation
			StringBuilder sb = new StringBuilder();
			boolean doctype_added = false;
			// The file is always decoded as UTF-8, whatever encoding its XML declaration names.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(fXMLIn), "UTF8"));
			String line = reader.readLine();
			// El lector UTF8 no quita la marca de orden de bytes; se quita para reconocer la
			// declaración XML que la sigue.
			if (line != null && line.startsWith("\uFEFF")) {
				line = line.substring(1);
			}

			while (line != null) {
				// The DOCTYPE is inserted once, just before the first line that does not start
				// with the XML declaration. For the lines "<?xml version...?>" and "<Audio>", the
				// result is declaration, DOCTYPE, then <Audio>.
				if (!doctype_added && !line.startsWith("<?xml version")) {
					doctype_added = true;
					sb.append("<!DOCTYPE Audio SYSTEM \"Audio.dtd\">\n");
				}
				sb.append(line).append("\n");
				line = reader.readLine();
			}
			// Lines are rejoined with "\n", so line numbers that MyErrorHandler reports after the
			// inserted DOCTYPE are one higher than in the file on disk.
			InputSource xml2validate = new InputSource(new StringReader(sb.toString()));
			documentoValidado = db.parse(xml2validate);

		} catch (Exception e) {
			// Any failure here, I/O included, shows a generic dialog and exits with status 1, so
			// the specific cause is not shown.
			JOptionPane.showMessageDialog(null, "Error validando XML.", "Error validaci\u00f3n", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				JOptionPane.showMessageDialog(null, "Error cerrando BufferedReader.", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}

	}

	/**
	 * Clase de errores
	 * 
	 * Recoge errores de validación XML deteniendo el programa y generando
	 * cajas informativas.
	 * 
	 */
	private static class MyErrorHandler implements ErrorHandler {
		/**
		 * A warning only shows a dialog; the document is still accepted.
		 */
		@Override
		public void warning(SAXParseException e) throws SAXException {
			printErrorInfo(e, "Warning processing XML:");
		}

		@Override
		public void error(SAXParseException e) throws SAXException {
			printErrorInfo(e, "Error processing XML:");
			// Exiting here means parse never returns a document that failed validation.
			System.exit(1);
		}

		@Override
		public void fatalError(SAXParseException e) throws SAXException {
			printErrorInfo(e, "Fatal error processing XML:");
			System.exit(1);
		}

		/**
		 * The dialog shows the line, column and parser message, with tipoError as its title.
		 */
		private void printErrorInfo(SAXParseException e, String tipoError) {
			String messageError = new String("   Line number: " + e.getLineNumber() + "\n" + "   Column number: "
					+ e.getColumnNumber() + "\n" + "   Message: " + e.getMessage());
			JOptionPane.showMessageDialog(null, messageError, tipoError, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Keys are the language codes accepted in the Idioma element, and the values are the names
	 * returned by getIdiomaText.
	 */
	private void contruirTabla() {
		tablaIdioma.put("es", "Castellano");
		tablaIdioma.put("af", "Afrikaans");
		tablaIdioma.put("sq", "Albanian");
		tablaIdioma.put("ar", "Arabic");
		tablaIdioma.put("az", "Azerbaijani");
		tablaIdioma.put("eu", "Basque");
		tablaIdioma.put("bn", "Bengali");
		tablaIdioma.put("be", "Belarusian");
		tablaIdioma.put("bg", "Bulgarian");
		tablaIdioma.put("ca", "Catalan");
		tablaIdioma.put("zh-CN", "Chinese Simplified");
		tablaIdioma.put("zh-TW", "Chinese Traditional");
		tablaIdioma.put("hr", "Croatian");
		tablaIdioma.put("cs", "Czech");
		tablaIdioma.put("da", "Danish");
		tablaIdioma.put("nl", "Holand\u00e9s");
		tablaIdioma.put("en", "Ingl\u00e9s");
		tablaIdioma.put("eo", "Esperanto");
		tablaIdioma.put("et", "Estonian");
		tablaIdioma.put("tl", "Filipino");
		tablaIdioma.put("fi", "Finnish");
		tablaIdioma.put("fr", "Franc\u00e9s");
		tablaIdioma.put("gl", "Gallego");
		tablaIdioma.put("ka", "Georgian");
		tablaIdioma.put("de", "German");
		tablaIdioma.put("el", "Greek");
		tablaIdioma.put("gu", "Gujarati");
		tablaIdioma.put("ht", "Haitian Creole");
		tablaIdioma.put("iw", "Hebrew");
		tablaIdioma.put("hi", "Hindi");
		tablaIdioma.put("hu", "Hungarian");
		tablaIdioma.put("is", "Icelandic");
		tablaIdioma.put("id", "Indonesian");
		tablaIdioma.put("ga", "Irish");
		tablaIdioma.put("it", "Italiano");
		tablaIdioma.put("ja", "Japanese");
		tablaIdioma.put("kn", "Kannada");
		tablaIdioma.put("ko", "Korean");
		tablaIdioma.put("la", "Latin");
		tablaIdioma.put("lv", "Latvian");
		tablaIdioma.put("lt", "Lithuanian");
		tablaIdioma.put("mk", "Macedonian");
		tablaIdioma.put("ms", "Malay");
		tablaIdioma.put("mt", "Maltese");
		tablaIdioma.put("no", "Norwegian");
		tablaIdioma.put("fa", "Persian");
		tablaIdioma.put("pl", "Polish");
		tablaIdioma.put("pt", "Portugu\u00e9s");
		tablaIdioma.put("ro", "Romanian");
		tablaIdioma.put("ru", "Russian");
		tablaIdioma.put("sr", "Serbian");
		tablaIdioma.put("sk", "Slovak");
		tablaIdioma.put("sl", "Slovenian");
		tablaIdioma.put("sw", "Swahili");
		tablaIdioma.put("sv", "Swedish");
		tablaIdioma.put("ta", "Tamil");
		tablaIdioma.put("te", "Telugu");
		tablaIdioma.put("th", "Thai");
		tablaIdioma.put("tr", "Turkish");
		tablaIdioma.put("uk", "Ukrainian");
		tablaIdioma.put("ur", "Urdu");
		tablaIdioma.put("vi", "Vietnamese");
		tablaIdioma.put("cy", "Welsh");
		tablaIdioma.put("yi", "Yiddish");
	}

	public String getIdioma() {
		return idioma;
	}

	public void setIdioma(String idioma) {
		this.idioma = idioma;
	}

	/**
	 * Looks up the stored code in tablaIdioma and returns its display name, or an empty string
	 * when the code is not in the table.
	 */
	public String getIdiomaText() {
		String resultado = new String();
		if (tablaIdioma.containsKey(idioma)) {
			resultado = tablaIdioma.get(idioma);
		}

		return resultado;
	}

	public Boolean getImagen() {
		return imagen;
	}

	public void setImagen(Boolean imagen) {
		this.imagen = imagen;
	}

	public Boolean getUnico() {
		return unico;
	}

	public void setUnico(Boolean unico) {
		this.unico = unico;
	}

	public String getPrefijo() {
		return prefijo;
	}

	public void setPrefijo(String prefijo) {
		this.prefijo = prefijo;
	}

	public Boolean getNota() {
		return nota;
	}

	public void setNota(Boolean nota) {
		this.nota = nota;
	}

}
