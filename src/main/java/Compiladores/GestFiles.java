package Compiladores;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

/**
 * Gestión de ficheros y rutas 
 * 
 *
 */
public class GestFiles {
	private String nombreFicheroEntrada;
	private String nombreDirSalida;
	private Path inputPath;
	private Path outputPath;
	private Path dirTmp;
	
	public GestFiles (){
		nombreFicheroEntrada = new String();
		nombreDirSalida = new String();
	}

	
	/**
	 * Inicializa variables de entrada por el usuario
	 * @param nombreFicheroEntrada Nombre del fichero de entrada
	 * @param nombreDirSalida Ruta en la que se grabará el resultado
	 */
	public void initialize(String nombreFicheroEntrada, String nombreDirSalida){
		this.nombreFicheroEntrada = nombreFicheroEntrada;
		this.nombreDirSalida = nombreDirSalida;
		this.inputPath = Paths.get(this.nombreFicheroEntrada);
		this.outputPath = Paths.get(this.nombreDirSalida);
	}
	
	/**
	 * Comprueba la existencia del directorio de salida. 
	 * 
	 * En caso negativo lo crea. Crea directorio temporal para operar y genera error
	 * en caso de problemas de sistema.
	 */
	public void generarDirs(){
		// The return value of mkdirs is ignored, so a directory that cannot be created is not
		// reported here.
		File directorioSalida = new File(outputPath.toString());
		if (!directorioSalida.exists()){ 
			directorioSalida.mkdirs();
		}
		//Creo directorio temporal
		 try {
			// Created in the system temp location with a random suffix after "audiosTmp";
			// generarDirs must run before any getDirTmp use.
			dirTmp = Files.createTempDirectory("audiosTmp");
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, e, "Error Proceso", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}
	
	/**
	 * Borra directorio temporal.
	 */
	public void delete(){
		// deleteQuietly swallows failures; it still throws NullPointerException if generarDirs
		// never ran and dirTmp is null.
		FileUtils.deleteQuietly(dirTmp.toFile());
	}
	
	public String getNombreFicheroEntrada() {
		return nombreFicheroEntrada;
	}
	/**
	 * Keeps inputPath in step with the name, as initialize does.
	 */
	public void setNombreFicheroEntrada(String nombreFicheroEntrada) {
		this.nombreFicheroEntrada = nombreFicheroEntrada;
		this.setInputPath(Paths.get(this.nombreFicheroEntrada));
	}
	public String getNombreDirSalida() {
		return nombreDirSalida;
	}
	public void setNombreDirSalida(String nombreDirSalida) {
		this.nombreDirSalida = nombreDirSalida;
		this.setOutputPath(Paths.get(nombreDirSalida));
	}
	public Path getOutputPath() {
		return outputPath;
	}
	public void setOutputPath(Path outputPath) {
		this.outputPath = outputPath;
	}
	public Path getInputPath() {
		return inputPath;
	}
	public void setInputPath(Path inputPath) {
		this.inputPath = inputPath;
	}
	public Path getDirTmp() {
		return dirTmp;
	}
	public void setDirTmp(Path dirTmp) {
		this.dirTmp = dirTmp;
	}

}
