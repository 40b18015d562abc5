package Compiladores;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JOptionPane;

import org.apache.commons.io.IOUtils;

import us.monoid.web.BinaryResource;
import us.monoid.web.Resty;

/**
 * Clase que hace la llamada REST a Google y lo transforma a AIF
 *
 */

public class ProcesoTTS {
	
	private String nomArch;
	private Boolean nuevoArch;
	private Path dirTmp;
	
	/**
	 * Constructor
	 * 
	 * @param nomArch nombre de archivo a procesar
	 * @param dirTmp directorio temporal en el que trabajar
	 */
	public ProcesoTTS(String nomArch, Path dirTmp){
		this.nomArch = new String(nomArch);
		// The first makeAudio call truncates the mp3, and later calls append to it.
		this.nuevoArch = true;
		this.dirTmp = dirTmp;
	}
		
	
	/**
	 * Convierte el texto a voz y lo añade al mp3 del directorio temporal.
	 * 
	 * @param text Texto a procesar
	 * @param language Idioma al que convertir el texto
	 */
	public void textToSpeech(String text, String language) {
		try {
			// Empty text produces no request and leaves nuevoArch unchanged.
			if (text.length() == 0) return;
			// Encoding turns spaces into '+', which getSnippetEnd relies on as the word separator.
			text = URLEncoder.encode(text, "utf-8");
		} catch (UnsupportedEncodingException e) {
			JOptionPane.showMessageDialog(null, e, "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		ArrayList<String> paramSnippets = getParams(text);
		// Only the file name part of nomArch is used, so the mp3 always sits in dirTmp.
		String destination = Paths.get(this.dirTmp.toString(), Paths.get(this.nomArch).toFile().getName()).toString();
		makeAudio(destination, language, paramSnippets);
	}

	
	/**
	 * Transforma un mp3 a aif. Si existe el mismo archivo en tmp con extensión
	 * mp3 lo elimina
	 */
	public void generaAif(){
		String destination = Paths.get(this.dirTmp.toString(), Paths.get(this.nomArch).toFile().getName()).toString();
		File file = new File(destination + ".mp3");
		if(!file.exists()){
			return;
		}
		AudioInputStream ini = null;
		AudioInputStream din = null;
		try {
			AudioFileFormat aff = AudioSystem.getAudioFileFormat(file);
			AudioFormat baseFormat = aff.getFormat();
			ini = AudioSystem.getAudioInputStream(file);
			// The mp3 is decoded to 16-bit signed big-endian mono PCM at the source rate. Frame
			// size 2 is one 16-bit sample per frame.
			AudioFormat decodedFormat = new AudioFormat(
					AudioFormat.Encoding.PCM_SIGNED,
					baseFormat.getSampleRate(),
					16,
					1,
					2,
					baseFormat.getSampleRate(),
					true);
			din = AudioSystem.getAudioInputStream(decodedFormat, ini);
			// The AIFF is written at nomArch plus ".aif", next to the input path and not in
			// dirTmp.
			AudioSystem.write(din, AudioFileFormat.Type.AIFF, new File(this.nomArch + ".aif"));
			ini.close();
			din.close();
			if(Files.deleteIfExists(file.toPath())){
				System.out.println("Borrado correcto..........");
			}else{
				System.out.println("Borrado incorrecto..........");
			}
		} catch (UnsupportedAudioFileException e) {
			JOptionPane.showMessageDialog(null, e);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, e);
		} finally {
			// También se cierran cuando falla la escritura del AIFF
			IOUtils.closeQuietly(din);
			IOUtils.closeQuietly(ini);
		}
		
	}
	
	
	/**
	 * Hace la llamada y genera el mp3 en la carpeta temporal.
	 * 
	 * @param destination ruta de destino del fichero
	 * @param language idioma en que hacer la conversión
	 * @param snippets fragmento de texto a materializar en un mp3
	 */
	private void makeAudio(String destination, String language, List<String> snippets) {
		OutputStream os = null;
		try {
			boolean shouldAppend = true;
			if(nuevoArch){
				os = new FileOutputStream(new File(destination + ".mp3"));
				nuevoArch = false;
			}else{
				os = new FileOutputStream(new File(destination + ".mp3"), true);
				shouldAppend = false;
			}
			// Each snippet response overwrites this one scratch file, which is then appended to
			// the mp3.
			File tempFile = File.createTempFile("FichAudio", ".mp3");
			tempFile.deleteOnExit();
			for (String snippet : snippets) {
				String urlString = new String("http://www.translate.google.com/translate_tts?ie=UTF-8&q="
						+ snippet + "&tl=" + language + "&prev=input");
				Resty r = new Resty();
				BinaryResource res = r.bytes(new URI(urlString));
				res.save(tempFile);
				Files.copy(Paths.get(tempFile.getCanonicalPath()), os);
				if (shouldAppend == true) {
					os.close();
					os = new FileOutputStream(new File(destination + ".mp3"), true);
					shouldAppend = false;
				}
			}
			os.close();	
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(null, e);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, e);
		} catch (URISyntaxException e) {
			JOptionPane.showMessageDialog(null, e);
		} finally {
			// También se cierra cuando falla la petición o la copia de un fragmento
			IOUtils.closeQuietly(os);
		}
	}


	/**
	 * Recorta el texto en elementos de máximo 100 caracteres
	 * 
	 * @param text Texto de entrada
	 * @return result array de 100 caracteres para procesar
	 */
	private static ArrayList<String> getParams(String text) {
		ArrayList<String> result = new ArrayList<String>();
		int startIndex = 0;
		int endIndex;
		while (startIndex < text.length()) {
			endIndex = getSnippetEnd(text, startIndex);
			String snippet = text.substring(startIndex, endIndex);
			// Drops the leading '+' left from cutting at a separator.
			if (snippet.length() >= 2 && snippet.substring(0, 1).equals("+")) {
				snippet = snippet.substring(1);
			}
			result.add(snippet);
			startIndex = endIndex;
		}
		return result;
	}

	private static int getSnippetEnd(String text, int startIndex) {
		String subtext = text.substring(startIndex).length() > 100 ? text
				.substring(startIndex, startIndex + 100) : text
				.substring(startIndex);
		int end = subtext.length();
		// When more than 100 characters remain, the cut moves back to the last '+' within the
		// first 100. For 150 characters with a '+' at offset 95, end becomes 95, so the '+' starts
		// the next snippet.
		if (text.substring(startIndex).length() > 100) {
			// Retrocede hasta el último separador '+' para no cortar palabras
			while (subtext.length() > 1 && !subtext.substring(subtext.length() - 1, subtext.length())
					.equals("+")) {
				subtext = subtext.substring(0, subtext.length() - 1);
				end--;
			}
			end--;
			// Sin separador tras el comienzo de la ventana se corta en el último carácter que cabe
			// entero: no dentro de un %XX ni ante un byte de continuación UTF-8 (%80 a %BF).
			if (end == 0) {
				end = 100;
				while (end > 1 && (text.charAt(startIndex + end - 1) == '%' || text.charAt(startIndex + end - 2) == '%'
						|| (text.charAt(startIndex + end) == '%' && "89AB".indexOf(text.charAt(startIndex + end + 1)) >= 0))) {
					end--;
				}
			}
		}

		return end + startIndex;
	}

	
	public String getNomArch() {
		return nomArch;
	}
	public void setNomArch(String nomArch) {
		this.nomArch = nomArch;
	}
	public Boolean getNuevoArch() {
		return nuevoArch;
	}
	public void setNuevoArch(Boolean nuevoArch) {
		this.nuevoArch = nuevoArch;
	}
	
}
