package Compiladores;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Swing window that collects the three paths (OpenDocument text to process, XML configuration,
 * output directory for audio files) and runs the whole process when Procesar is pressed. The three
 * String fields hold the last value taken from the text fields or file choosers; Procesar re-reads
 * all three from the text fields, so the fields, not these strings, are the source of truth.
 */
public class VentDatos {

	private JFrame frmPfccompiladores;
	private JTextField pathOpDoc;
	String nombreFicheroEntrada="";
	String nombreDocXMLEntrada ="";
	private JTextField pathDirSal;
	String nombreDirSalida="";
	/**
	 * Set to 1 when the user agrees to create a missing output directory and 0 when they refuse.
	 * Within this class it is only written, never read.
	 */
	int crearFicheroSalida=0;
	private JButton btnDirGra;
	private JTextField pathOpRef;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The frame is built on the event dispatch thread, as Swing requires, and any construction
		// failure is only printed, so the window simply does not appear.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					VentDatos window = new VentDatos();
					window.frmPfccompiladores.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public VentDatos() {
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frmPfccompiladores = new JFrame();
		frmPfccompiladores.setIconImage(Toolkit.getDefaultToolkit().getImage(VentDatos.class.getResource("/images/script.gif")));
		frmPfccompiladores.setResizable(false);
		frmPfccompiladores.setFont(new Font("Dialog", Font.BOLD, 12));
		frmPfccompiladores.setTitle("PFC-Compiladores");
		frmPfccompiladores.setBounds(100, 100, 737, 456);
		frmPfccompiladores.setLocationRelativeTo(null);
		// Closing the window ends the whole JVM, not just this frame.
		frmPfccompiladores.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);//cerrar el JFrame con el boton cerrar
		// Null layout: every component below is placed by absolute bounds, so moving or resizing
		// one means adjusting its setBounds numbers by hand.
		frmPfccompiladores.getContentPane().setLayout(null);

		JPanel panelEnt = new JPanel();
		panelEnt.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Datos de Entrada", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 255)));
		panelEnt.setToolTipText("");
		panelEnt.setBounds(10, 11, 686, 156);
		frmPfccompiladores.getContentPane().add(panelEnt);
		panelEnt.setLayout(null);

		pathOpDoc = new JTextField();
		pathOpDoc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
             // Fires only when Enter is pressed in the field; the action command is then the
             // field's text. The checks here only show messages and never clear the value, so a
             // wrong path is still kept for Procesar to reject.
             nombreFicheroEntrada = e.getActionCommand(); //obtiene el fichero que se ha informado en el pathOpDoc
				
				// Relative paths resolve against the working directory, e.g. "doc.odt" becomes
				// "<user.dir>/doc.odt", and the expanded path is written back into the field.
				Path inputPath = Paths.get(nombreFicheroEntrada);
                //ruta absoluta
                nombreFicheroEntrada = inputPath.toAbsolutePath().toString();
                File fileopen = new File(nombreFicheroEntrada);
                pathOpDoc.setText(nombreFicheroEntrada);
                try {
                    if(fileopen.isFile()) {
						// The extension test is case-sensitive, so "DOC.ODT" is rejected.
						if (!nombreFicheroEntrada.endsWith(".odt")) {//si la extension del fichero no es .odt
							JOptionPane.showMessageDialog(frmPfccompiladores,
					    			"La extensión del fichero debe ser .odt", "Error Fichero"
											,JOptionPane.ERROR_MESSAGE);
							}
                    }
                    
                    
                    else {
                    	JOptionPane.showMessageDialog(frmPfccompiladores,
        				    		"Fichero no existe", "Error Fichero",
        				    		JOptionPane.ERROR_MESSAGE);
        				}
                }
  								
           catch(Exception exc) {
				  JOptionPane.showMessageDialog(frmPfccompiladores, "Error en Fichero entrada");
			}
           	}});// fin listener
		pathOpDoc.setToolTipText("Documento de texto OpenDocument a procesar.");
		pathOpDoc.setBounds(12, 102, 495, 20);
		panelEnt.add(pathOpDoc);
		pathOpDoc.setColumns(10);

		JButton btnBusqueda = new JButton("Búsqueda");
		btnBusqueda.setIcon(new ImageIcon(VentDatos.class.getResource("/images/folder.gif")));
		btnBusqueda.setToolTipText("Buscar documento a procesar.");
		btnBusqueda.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Starts browsing in the working directory, the same base used to resolve relative
				// paths typed into the fields.
				JFileChooser fileopen = new JFileChooser (System.getProperty("user.dir"));
				fileopen.setApproveButtonText("Seleccionar");			
				fileopen.setDialogTitle("Selección fichero ODF");
				// The filter only narrows what is listed; "All files" stays selectable, so the
				// extension is checked again by Procesar.
				fileopen.setFileFilter(new FileNameExtensionFilter("Documentos de texto ODF (.odt)    (*.odt)", "odt")); //filtro archivos con extension odt
				int ret = fileopen.showOpenDialog(frmPfccompiladores);
				
				if (ret == JFileChooser.APPROVE_OPTION) {
					File file = fileopen.getSelectedFile();		//el fichero seleccionado
					nombreFicheroEntrada = file.getAbsolutePath(); // obtiene su ubicacion
					pathOpDoc.setText(nombreFicheroEntrada);	//muestra la ubicación en el pathOpDoc
									
		}}});
		btnBusqueda.setBounds(519, 95, 127, 34);
		panelEnt.add(btnBusqueda);

		JLabel lblDocumentoTexto = new JLabel("Documento de texto OpenDocument");
		lblDocumentoTexto.setFont(new Font("Tahoma", Font.BOLD, 13));
		lblDocumentoTexto.setLabelFor(pathOpDoc);
		lblDocumentoTexto.setBounds(12, 82, 252, 16);
		panelEnt.add(lblDocumentoTexto);
		
		JLabel lblDocumentoConfig = new JLabel("Documento con la configuración");
		lblDocumentoConfig.setFont(new Font("Tahoma", Font.BOLD, 13));
		lblDocumentoConfig.setBounds(12, 23, 252, 16);
		panelEnt.add(lblDocumentoConfig);
		
		pathOpRef = new JTextField();
		pathOpRef.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
             // Same Enter-driven handling as the ODT field, applied to the configuration document
             // and the ".xml" extension, also case-sensitive.
             nombreDocXMLEntrada = e.getActionCommand(); //obtiene el fichero que se ha informado en el pathOpRef

	   
				Path inputPath = Paths.get(nombreDocXMLEntrada);
                //ruta absoluta
                nombreDocXMLEntrada = inputPath.toAbsolutePath().toString();
                File fileopen = new File(nombreDocXMLEntrada);
                pathOpRef.setText(nombreDocXMLEntrada);
                try {
                    if(fileopen.isFile()) {
						if (!nombreDocXMLEntrada.endsWith(".xml")) {//si la extension del documento no es .xml
							JOptionPane.showMessageDialog(frmPfccompiladores,
					    			"La extensión del documento debe ser .xml", "Error Fichero XML"
											,JOptionPane.ERROR_MESSAGE);
							}
                    }
                    
                    
                    else {
                    	JOptionPane.showMessageDialog(frmPfccompiladores,
        				    		"Documento XML no existe", "Error Fichero XML",
        				    		JOptionPane.ERROR_MESSAGE);
        				}
                }
  								
           catch(Exception exc) {
				  JOptionPane.showMessageDialog(frmPfccompiladores, "Error en Domento XML de entrada");
			}
           	}});// fin listener	
		pathOpRef.setToolTipText("Documento de configuración del proceso.");
		pathOpRef.setColumns(10);
		pathOpRef.setBounds(12, 43, 495, 20);
		panelEnt.add(pathOpRef);
		
		JButton btnDocRef = new JButton("Búsqueda");
		btnDocRef.setIcon(new ImageIcon(VentDatos.class.getResource("/images/folder.gif")));
		btnDocRef.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fileopen = new JFileChooser (System.getProperty("user.dir"));
				fileopen.setApproveButtonText("Seleccionar");			
				fileopen.setDialogTitle("Selección fichero XML");
				fileopen.setFileFilter(new FileNameExtensionFilter("Documentos XML (.xml)      (*.xml)", "xml")); //filtro archivos con extension xml
				int ret = fileopen.showOpenDialog(frmPfccompiladores);
				
				if (ret == JFileChooser.APPROVE_OPTION) {
					File file = fileopen.getSelectedFile();		//el fichero seleccionado
					nombreDocXMLEntrada = file.getAbsolutePath(); // obtiene su ubicacion
					pathOpRef.setText(nombreDocXMLEntrada);	//muestra la ubicación en el pathOpRef
									
		}}});
		btnDocRef.setToolTipText("Buscar documento de configuración.");
		btnDocRef.setBounds(519, 36, 127, 34);
		panelEnt.add(btnDocRef);

		JPanel panelSal = new JPanel();
		panelSal.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Datos de Salida", TitledBorder.LEADING, TitledBorder.TOP, null, Color.BLUE));
		panelSal.setBounds(10, 179, 686, 156);
		frmPfccompiladores.getContentPane().add(panelSal);
		panelSal.setLayout(null);

		pathDirSal = new JTextField();
		pathDirSal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
	             nombreDirSalida = e.getActionCommand(); //obtiene la ubicación del dir que se ha informado en el pathDirSal		
					
	             Path inputPath = Paths.get(nombreDirSalida);
	             //ruta absoluta
	             nombreDirSalida = inputPath.toAbsolutePath().toString();
	             File fileopen = new File(nombreDirSalida);
	             pathDirSal.setText(nombreDirSalida);
	                try {
	                    // Accepts an existing directory or a path that does not exist yet; only an
	                    // existing non-directory, such as a regular file, is reported as an error.
	                    if(fileopen.isDirectory() || !fileopen.exists()) {
	                    	if (!fileopen.exists()) {//dir no exite
	                          //preguntar si se crea el directorio
	        					int res = JOptionPane.showConfirmDialog(pathDirSal,"¿Desea crear el directorio?", "¡¡Directorio No Existe!!",JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
	        					
	        					  // The answer is only recorded; no directory is created here.
	        					  if(res == JOptionPane.YES_OPTION){
	        					    crearFicheroSalida=1;
	        					  }
	        					  else {
	        						crearFicheroSalida=0;
	        					    }
	        					  }
							
	                    }
	                    
	                    else {
	                    	JOptionPane.showMessageDialog(frmPfccompiladores,
								        			"No se trata de un  directorio!", "Error Directorio",
								        			JOptionPane.ERROR_MESSAGE);
	        				}
	                } 		
	           catch(Exception exc) {
					  JOptionPane.showMessageDialog(frmPfccompiladores, "Error en Directorio Salida");
				}
	           	}});// fin listener	
		pathDirSal.setToolTipText("Directorio donde se grabarán los archivos de audio.");
		pathDirSal.setBounds(10, 44, 495, 20);
		panelSal.add(pathDirSal);
		pathDirSal.setColumns(10);

		JLabel lblDirSalida = new JLabel("Directorio para grabar los archivos de audio");
		lblDirSalida.setFont(new Font("Tahoma", Font.BOLD, 13));
		lblDirSalida.setLabelFor(pathDirSal);
		lblDirSalida.setBounds(10, 25, 356, 16);
		panelSal.add(lblDirSalida);
		
		btnDirGra = new JButton("Búsqueda");
		btnDirGra.setIcon(new ImageIcon(VentDatos.class.getResource("/images/folder.gif")));
		btnDirGra.setToolTipText("Buscar directorio donde se guardarán los archivos de audio generados.");
		btnDirGra.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fileopen = new JFileChooser (System.getProperty("user.dir"));
				fileopen.setApproveButtonText("Seleccionar");			
				fileopen.setDialogTitle("Selección directorio salida");
				// Only directories can be picked, so the output path chosen here never points to a
				// regular file.
				fileopen.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);//solo muestra dir
				int ret = fileopen.showOpenDialog(frmPfccompiladores);
				
				if (ret == JFileChooser.APPROVE_OPTION) {
					File file = fileopen.getSelectedFile();		//el directorio seleccionado
					nombreDirSalida = file.getAbsolutePath(); // obtiene su ubicacion
					pathDirSal.setText(nombreDirSalida);	//muestra la ubicación en el pathDirSal
									
		}}});
		btnDirGra.setBounds(517, 37, 127, 34);
		panelSal.add(btnDirGra);
		
		JButton btnProcesar = new JButton("Procesar");
		btnProcesar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				//comprueba si se ha informado el nombre del archivo ODF
				try {

					// All three values are re-read from the text fields, so text typed without
					// pressing Enter is still used. Any earlier button or Enter result is
					// overwritten by whatever the field now shows.
					nombreFicheroEntrada = pathOpDoc.getText();
	                    				
				}catch (NullPointerException er) {//por si se devuelve null
					JOptionPane.showMessageDialog(frmPfccompiladores,
							"Campo Documento de Texto OpenDocument erroneo.", "Error Fichero",
							JOptionPane.ERROR_MESSAGE);}
				
				// The order of checks is input document, configuration document, output directory;
				// each missing value shows its own message, and the else branches at the end match
				// these first two tests in reverse order.
				if(!nombreFicheroEntrada.equals("") && !nombreFicheroEntrada.trim().isEmpty()) {	
					//dir completo
                Path inputPath = Paths.get(nombreFicheroEntrada);
				//ruta absoluta
                nombreFicheroEntrada = inputPath.toAbsolutePath().toString();
                File fileopen = new File(nombreFicheroEntrada);
                pathOpDoc.setText(nombreFicheroEntrada);
				
			
				//comprueba si se ha informado el nombre del archivo XML
                try{
				nombreDocXMLEntrada = pathOpRef.getText();//obtiene la ubicacion del doc de configuracion
                

				}catch (NullPointerException er) {//por si se devuelve null
					JOptionPane.showMessageDialog(frmPfccompiladores,
							"Campo Documento con la configuración erroneo.", "Error Fichero",
							JOptionPane.ERROR_MESSAGE);}
				
				if(!nombreDocXMLEntrada.equals("") && !nombreDocXMLEntrada.trim().isEmpty()) {
                //dir completo
                Path refPath = Paths.get(nombreDocXMLEntrada);
				//ruta absoluta
                nombreDocXMLEntrada = refPath.toAbsolutePath().toString();
                File filerefs = new File(nombreDocXMLEntrada);
                pathOpRef.setText(nombreDocXMLEntrada);
				
				//comprueba si se ha informado el directorio de salida
				try{
					nombreDirSalida = pathDirSal.getText();//obtiene la ubicacion del directorio para guardar los archivos de salida
				
				// An empty or blank output directory stops processing before any path is resolved.
				if (nombreDirSalida.equals("") || nombreDirSalida.trim().isEmpty()) {
					JOptionPane.showMessageDialog(frmPfccompiladores,
	    					"Directorio para guardar los resultados del proceso debe informarse.", "Error Directorio",
	    					JOptionPane.ERROR_MESSAGE);
					return;
				}
				}catch (NullPointerException er) {//por si se devuelve null
					JOptionPane.showMessageDialog(frmPfccompiladores,
							"Campo directorio para guardar los archivos de audio erroneo.", "Error Directorio",
							JOptionPane.ERROR_MESSAGE);}
				
                
                Path outputPath = Paths.get(nombreDirSalida);
				//ruta absoluta
                nombreDirSalida = outputPath.toAbsolutePath().toString();
                File fileoutput = new File(nombreDirSalida);
                pathDirSal.setText(nombreDirSalida);
				
                //comprobar que fichero existe y es ODF
                try {
                // The input file must exist as a regular file and end in ".odt"; a directory or
                // missing path stops here.
                if(fileopen.isFile()) {
					if (!nombreFicheroEntrada.endsWith(".odt")) {//si la extension del fichero no es .odt
						JOptionPane.showMessageDialog(frmPfccompiladores,
				    			"La extensión del fichero debe ser .odt", "Error Fichero"
										,JOptionPane.ERROR_MESSAGE);
						return;
						}
                }
                
                else {
                	JOptionPane.showMessageDialog(frmPfccompiladores,
    				    		"Fichero a procesar no existe", "Error Fichero",
    				    		JOptionPane.ERROR_MESSAGE);
                	return;
    				}

                //para el documento XML de entrada
                if(filerefs.isFile()) {
					if (!nombreDocXMLEntrada.endsWith(".xml")) {
						JOptionPane.showMessageDialog(frmPfccompiladores,
				    			"La extensión del documento con la configuración debe ser .xml", "Error Fichero"
										,JOptionPane.ERROR_MESSAGE);
						return;
						}
                }
                
                else {
                	JOptionPane.showMessageDialog(frmPfccompiladores,
    				    		"Documento XML a procesar no existe", "Error Fichero",
    				    		JOptionPane.ERROR_MESSAGE);
                	return;
    				}
                
                
                // An existing regular file at the output path is refused. A missing directory
                // leads to a confirmation, and refusing it stops the process. The directory is not
                // created at this point.
                if(!fileoutput.isDirectory() && fileoutput.exists()) {
                	JOptionPane.showMessageDialog(frmPfccompiladores,
					        			"No se trata de un directorio!", "Error Directorio",
					        			JOptionPane.ERROR_MESSAGE);
                	return;
				}
                
                else if(!fileoutput.exists()) {//dir no exite
                //preguntar si se crea el directorio
					int res = JOptionPane.showConfirmDialog(pathDirSal,"¿Desea crear el directorio?", "¡¡Directorio No Existe!!",JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					  if(res == JOptionPane.YES_OPTION){
						    crearFicheroSalida=1;
						  }
						  else {
							crearFicheroSalida=0;
							return;}			
				
                }}
				
                 catch(Exception exc) {
                	 // Any exception during these checks only shows a message, and execution then
                	 // continues into file handling below, because the catch does not return.
                	 JOptionPane.showMessageDialog(frmPfccompiladores, "Error tratando los ficheros.");
				}

				//GESTIÓN DE FICHEROS
				GestFiles gestfil = new GestFiles();
				// GestFiles receives the input file and output directory and must set up the
				// directories before the configuration is analysed and the document processed; the
				// input, output and temporary paths used later come from this object.
				gestfil.initialize(nombreFicheroEntrada, nombreDirSalida);
				gestfil.generarDirs();//generar los dirs
				//ANALIZAR DOCUMENTO DE CONFIGURACION
				Analyser analiser = new Analyser(nombreDocXMLEntrada);
				// informarConfig returns 0 for a valid configuration; 1 to 5 name a specific
				// faulty setting, and any other nonzero value gives a generic message. On any
				// error, as when the language is not confirmed, the temporary directory is deleted;
				// the output directory stays.
				int resultadoOK = analiser.informarConfig();//ver si esta correcto.
                if(resultadoOK != 0) {
                	gestfil.delete();
                }
                if(resultadoOK == 1) {//el idioma no es correcto
                	ventError("Error en el idioma de configuración");
                	return;
                }
                else if(resultadoOK == 2) {//la imagen no es correcta
                	ventError("Error: Valor Imagen no válido");
                	return;
                }
                else if(resultadoOK == 3) {//valor multiples archivos no es correcto
                	ventError("Error: Valor Múltiples Archivos no válido");
                	return;
                }
                else if(resultadoOK == 4) {//el prefijo incorrecto
                	ventError("Error: Prefijo no informado correctamente");
                	return;
                }
                else if(resultadoOK == 5) {//valor tratamiento notas incorrecto
                	ventError("Error: Valor Tratamiento Notas no válido");
                	return;
                }
                
                else if(resultadoOK != 0) {//otro error
                	
                	ventError("Errores en el documento de configuración");
                	return;
                }
                else if(resultadoOK == 0) {//ninguno de los casos anteriores, entonces la configuracion es correcta. pregunta si se quiere seguir
                	
                	// Even with a valid configuration, the user must confirm the chosen voice
                	// language; any answer other than Yes, including closing the dialog, cancels
                	// before processing.
                	int res = JOptionPane.showConfirmDialog(frmPfccompiladores, "Has elegido como idioma de la voz: -- "+analiser.getIdiomaText()+" --\n "
        					+ "¿Quieres Continuar?", "¡¡Confirmación Idioma!!", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        			if(res != JOptionPane.YES_OPTION){
        				//si no quiere continuar, no se realiza el proceso
        				gestfil.delete();
        				return;
        				 }
                }
                
                //********************INICIO PROCESO **************************************************
                //******** PROCESO QUE SE ENCARGA DE TODO  (OpenDocument.java)*********
                OpenDocument op = new OpenDocument(gestfil.getInputPath().toString());
                // The configuration analyser, the output path and the temporary directory from
                // GestFiles all go to the document processing. close runs only if trtDocumento
                // returns normally.
                op.trtDocumento(analiser, gestfil.getOutputPath().toString(), gestfil.getDirTmp());
    			op.close();
            	//**************** FIN PROCESO******************************************************
            	
            	
               //Terminado sin error.
               JOptionPane.showMessageDialog(frmPfccompiladores,
   			    		"Finalización correcta del proceso!", "Programa terminado",
   			    		JOptionPane.INFORMATION_MESSAGE);
    			// The frame is disposed after the success message, so one window handles one run.
    			// The temporary directories are removed after that.
    			frmPfccompiladores.dispose(); //cierra la ventana					
               
               gestfil.delete();//borra los dirctorios temporales
				}
				else {
					JOptionPane.showMessageDialog(frmPfccompiladores,
	    					"Documento con la configuración del proceso debe informarse.", "Error Fichero",
	    					JOptionPane.ERROR_MESSAGE);
				}
				}
				else {
					JOptionPane.showMessageDialog(frmPfccompiladores,
	    					"Fichero a procesar debe informarse.", "Error Fichero",
	    					JOptionPane.ERROR_MESSAGE);
				}
				return;
			
	    }});//fin del listener del boton procesar
		btnProcesar.setBounds(299, 367, 105, 26);
		frmPfccompiladores.getContentPane().add(btnProcesar);
		}
	
	/**
	 * muestra el error pasado como parametro.
	 * @param msgError
	 */
	private void ventError(String msgError) {
		// Plain message dialog with the default title and icon, centred on the main frame.
		JOptionPane.showMessageDialog(frmPfccompiladores, msgError);
			
	}
}
