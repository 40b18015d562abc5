/*
 * Reads an ODF text document and turns chosen parts of its body into speech audio, following a
 * validated XML definition supplied through Analyser. The constructor loads the document and keeps
 * its office:text root. trtDocumento then walks each Tgrupo in the definition and opens one
 * ProcesoTTS per group. For each Rango it calls procDocumento, which scans the root's top-level
 * elements and hands matching paragraphs, headings, lists, tables, tables of contents or sections
 * to a type-specific proc method. Those methods flatten the element with the recursive
 * obtenerTexto family and pass the string, with Analyser's language, to ProcesoTTS.textToSpeech;
 * generaAif runs once per range or once per group depending on Analyser.getUnico. The counters,
 * the current ProcesoTTS and the file name are instance fields shared across these calls, so
 * trtDocumento needs a loaded document and close belongs at the end.
 */
package Compiladores;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JOptionPane;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.odftoolkit.odfdom.dom.element.dr3d.Dr3dSceneElement;
import org.odftoolkit.odfdom.dom.element.draw.DrawAElement;
import org.odftoolkit.odfdom.dom.element.draw.DrawCaptionElement;
import org.odftoolkit.odfdom.dom.element.draw.DrawCircleElement;
import org.odftoolkit.odfdom.dom.element.draw.DrawConnectorElement;
import org.odftoolkit.odfdom.dom.element.draw.DrawControlElement;
import org.odftoolkit.odfdom.dom.element.draw.DrawCustomShapeElement;
import org.odftoolkit.odfdom.dom.element.draw.DrawEllipseElement;
import org.odftoolkit.odfdom.dom.element.draw.DrawFrameElement;
import org.odftoolkit.odfdom.dom.element.draw.DrawGElement;
import org.odftoolkit.odfdom.dom.element.draw.DrawLineElement;
import org.odftoolkit.odfdom.dom.element.draw.DrawMeasureElement;
import org.odftoolkit.odfdom.dom.element.draw.DrawPageThumbnailElement;
import org.odftoolkit.odfdom.dom.element.draw.DrawPathElement;
import org.odftoolkit.odfdom.dom.element.draw.DrawPolygonElement;
import org.odftoolkit.odfdom.dom.element.draw.DrawPolylineElement;
import org.odftoolkit.odfdom.dom.element.draw.DrawRectElement;
import org.odftoolkit.odfdom.dom.element.draw.DrawRegularPolygonElement;
import org.odftoolkit.odfdom.dom.element.draw.DrawTextBoxElement;
import org.odftoolkit.odfdom.dom.element.office.OfficeAnnotationElement;
import org.odftoolkit.odfdom.dom.element.office.OfficeTextElement;
import org.odftoolkit.odfdom.dom.element.table.TableCoveredTableCellElement;
import org.odftoolkit.odfdom.dom.element.table.TableDescElement;
import org.odftoolkit.odfdom.dom.element.table.TableTableCellElement;
import org.odftoolkit.odfdom.dom.element.table.TableTableElement;
import org.odftoolkit.odfdom.dom.element.table.TableTableHeaderRowsElement;
import org.odftoolkit.odfdom.dom.element.table.TableTableRowElement;
import org.odftoolkit.odfdom.dom.element.table.TableTableRowGroupElement;
import org.odftoolkit.odfdom.dom.element.table.TableTableRowsElement;
import org.odftoolkit.odfdom.dom.element.text.TextAElement;
import org.odftoolkit.odfdom.dom.element.text.TextAlphabeticalIndexElement;
import org.odftoolkit.odfdom.dom.element.text.TextBibliographyElement;
import org.odftoolkit.odfdom.dom.element.text.TextHElement;
import org.odftoolkit.odfdom.dom.element.text.TextIllustrationIndexElement;
import org.odftoolkit.odfdom.dom.element.text.TextIndexBodyElement;
import org.odftoolkit.odfdom.dom.element.text.TextIndexTitleElement;
import org.odftoolkit.odfdom.dom.element.text.TextListElement;
import org.odftoolkit.odfdom.dom.element.text.TextListHeaderElement;
import org.odftoolkit.odfdom.dom.element.text.TextListItemElement;
import org.odftoolkit.odfdom.dom.element.text.TextNoteBodyElement;
import org.odftoolkit.odfdom.dom.element.text.TextNoteElement;
import org.odftoolkit.odfdom.dom.element.text.TextNumberElement;
import org.odftoolkit.odfdom.dom.element.text.TextNumberedParagraphElement;
import org.odftoolkit.odfdom.dom.element.text.TextObjectIndexElement;
import org.odftoolkit.odfdom.dom.element.text.TextPElement;
import org.odftoolkit.odfdom.dom.element.text.TextSElement;
import org.odftoolkit.odfdom.dom.element.text.TextSectionElement;
import org.odftoolkit.odfdom.dom.element.text.TextSpanElement;
import org.odftoolkit.odfdom.dom.element.text.TextTableIndexElement;
import org.odftoolkit.odfdom.dom.element.text.TextTableOfContentElement;
import org.odftoolkit.odfdom.dom.element.text.TextUserIndexElement;
import org.odftoolkit.odfdom.pkg.OdfElement;
import org.odftoolkit.simple.TextDocument;
import org.odftoolkit.simple.text.TextHyperlink;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Clase para el manejo de documentos odt
public class OpenDocument {

    /**
     * Null when loading failed in the constructor.
     */
    TextDocument docTrab;        //  Documento a traducir
    String dirDestino;          //  Directorio destino para el archivo de audio
    /**
     * Rewritten for every group in trtDocumento and, in per-range mode, for every range in
     * procDocumento; it is only used to build the absolute path handed to ProcesoTTS.
     */
    String nombreArch;          //  Nombre del archivo de audio
    /**
     * Set by trtDocumento; the proc and obtenerTexto methods read the language, image, note and
     * single-file flags from it, so none of them may run before trtDocumento.
     */
    private Analyser analiser;
    /**
     * Counts Tgrupo groups across every trtDocumento call on this object, because it is never
     * reset; it supplies the number after "G" in file names.
     */
    int contGeneral = 0;
    /**
     * Per-type range counters: each counts the Rango entries of its type (pa, he, li, ta, tc, se,
     * to) seen so far, is never reset, and feeds the tag such as PA2 used in per-range file names.
     */
    int contParrafo = 0;
    int contHeadings = 0;
    int contListas = 0;
    int contTablas = 0;
    int contIndices = 0;
    int contSeccion = 0;
    int contTodo = 0;
    /**
     * Incremented once per Rango of any type.
     */
    int contGrupo = 0;
    Boolean primeraTrad = false;

    /**
     * Replaced at the start of each group; the proc methods send their text to whichever instance
     * is current.
     */
    ProcesoTTS procesoTTS;

    /**
     * The document's office:text element; procDocumento walks only its direct children.
     */
    OfficeTextElement contentroot = null;

    // Método constructor
    public OpenDocument(String pathDocTrab) {

        // On failure the exception is only shown in a dialog, so the object is still built with
        // docTrab and contentroot null, and trtDocumento or close then fail.
        try {
            // Instancia de trabajo para el ODF
            docTrab = TextDocument.loadDocument(pathDocTrab);

            contentroot = docTrab.getContentRoot();

        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
        }

    }

    // Método que procesa los nodos del documento xml. Crea
    //     el documento audio y traduce su contenido
    public void trtDocumento(Analyser analise, String dirDest, Path dirTmp) {
// Instancia el objeto con el análisis del documento xml de definición
         
        analiser = analise;
        dirDestino = dirDest;
        
        // Starts null, so a Rango reached before any Tipo makes tipo.equals throw, and the catch
        // below ends the run.
        String tipo = null;
        // Reused first for the Inicio or Final text and then for the type tag passed to
        // procDocumento.
        String auxStr = null;

          // Any exception from the definition, number parsing, document walk or speech steps lands
          // in the single catch at the end, which shows it and abandons all remaining groups,
          // including audio not yet generated.
          try {
            XPathFactory aXPF = XPathFactory.newInstance();
            XPath aXPath = aXPF.newXPath();
            // Selects every Tgrupo under Traducir in the Audio root of the definition, in document
            // order; an empty result produces no audio at all.
            final XPathExpression aExpr = aXPath.compile("/Audio/Traducir/Tgrupo");
            final NodeList aNodes = (NodeList)aExpr.evaluate(analiser.getDocumentoValidado(), 
                                            XPathConstants.NODESET);

            // Cada grupo Tgrupo genera su propio proceso de audio
            for (int i = 0; i < aNodes.getLength(); i++) {
                // Bumped before naming, so the first group is number 1.
                contGeneral++;
                Node aNode = aNodes.item(i);
                NodeList aChildren1 = aNode.getChildNodes();
                // tipo carries over from the previous group.
                // Group file name: prefix, "G" and the group number, e.g. prefix "doc" in the
                // third group gives "docG3". In per-range mode procDocumento renames the file
                // before any text is written.
                nombreArch = new String(analiser.getPrefijo().concat("G").concat
                                (String.valueOf(contGeneral)));
                // The name is resolved against dirDestino and made absolute before ProcesoTTS
                // receives it.
                String nombreAudio = Paths.get(dirDestino, nombreArch)
                        .toAbsolutePath()
                        .toString();
                
                // Se crea el objeto procesoTTS con la información recibida
                procesoTTS = new ProcesoTTS (nombreAudio, dirTmp);
                
                // Children are read in document order, so a Tipo must come before the Rango
                // entries it governs, and a later Tipo changes the type for the Rango entries
                // after it in the same group.
                for (int k = 0; k < aChildren1.getLength(); k++) {
                    
                    if (aChildren1.item(k).getNodeName().equals("Tipo"))
                    {
                        tipo = aChildren1.item(k).getTextContent();
                    }

                    if (aChildren1.item(k).getNodeName().equals("Rango"))
                    {
                       Node infoNode = aChildren1.item(k);
                       NodeList aChildren2 = infoNode.getChildNodes();
                       // Cada Rango parte de los valores por defecto; un Inicio, Final o
                       // Prefijo-rango que falta no se toma del Rango anterior. Sin Inicio se
                       // empieza en 0 (todo elemento cumple contador >= rangoIni); sin Final no
                       // hay límite superior.
                       int rangoIni = 0;
                       int rangoFin = Integer.MAX_VALUE;
                       String prefRango = "";
                       for (int j = 0; j < aChildren2.getLength(); j++) {
                           if (aChildren2.item(j).getNodeName().equals("Inicio"))
                            {
                                auxStr = aChildren2.item(j).getTextContent();
                                // matches needs the whole trimmed text to be digits, so "12" gives
                                // 12 while "", "-3" or "1a" fall back to 1; a digit string too
                                // large for int makes parseInt throw and the outer catch ends
                                // processing.
                                if (auxStr.trim().matches("\\d+$"))
                                    rangoIni = Integer.parseInt (auxStr.trim());
                                else 
                                    rangoIni = 1;
                            }
                            if (aChildren2.item(j).getNodeName().equals("Final"))
                            {
                                auxStr = aChildren2.item(j).getTextContent();
                                // A non-numeric Final becomes 0, which procDocumento treats as no
                                // upper limit, the same as an absent Final; a literal "0" also
                                // means no limit.
                                if (auxStr.trim().matches("\\d+$"))
                                    rangoFin = Integer.parseInt (auxStr.trim());
                                else
                                    rangoFin = 0;
                            }
                            // If several Prefijo-rango entries appear in one Rango, the last one
                            // wins; an empty value lets the type tag name the file instead.
                            if (aChildren2.item(j).getNodeName().equals("Prefijo-rango"))
                                prefRango = aChildren2.item(j).getTextContent();
                        }
                       
                        contGrupo++;
                        auxStr = "";
                        // Picks the type tag and bumps only that type's counter. Because the
                        // counters persist across groups, a first group with one pa range and a
                        // second group with another give tags PA1 and then PA2. An unknown type
                        // bumps nothing, leaves auxStr empty and matches no element.
                        if (tipo.equals ("pa"))
                        {
                            contParrafo++;
                            auxStr = new String("PA".concat(String.valueOf(contParrafo)));
                        }
                        if (tipo.equals ("he"))
                        {
                            contHeadings++;
                            auxStr = new String("HE".concat (String.valueOf(contHeadings)));

                        }
                        if (tipo.equals ("li"))
                        {
                            contListas++;
                            auxStr = new String("LI".concat(String.valueOf(contListas)));

                        }
                        if (tipo.equals ("ta"))
                        {
                            contTablas++;
                            auxStr = new String("TA".concat(String.valueOf(contTablas)));

                        }
                        if (tipo.equals ("tc"))
                        {
                            contIndices++;
                            auxStr = new String("TC".concat(String.valueOf(contIndices)));

                        }
                        if (tipo.equals ("se"))
                        {
                            contSeccion++;
                            auxStr = new String("SE".concat(String.valueOf(contSeccion)));

                        }
                        if (tipo.equals ("to"))
                        {
                            contTodo++;
                            auxStr = new String("TO".concat(String.valueOf(contTodo)));

                        }
                        // Each Rango is applied to the whole body from its first top-level
                        // element, so overlapping ranges speak the same elements again.
                        procDocumento (tipo, rangoIni, rangoFin, prefRango, auxStr);
                        // In per-range mode the audio is generated right after each range,
                        // matching the separate file name procDocumento set for it.
                        if (!analiser.getUnico())
                            procesoTTS.generaAif(); 
                    }
                }
            // This check sits inside the group loop, so in single-file mode all ranges of a group
            // share one file, generated once after the group's last child.
            if (analiser.getUnico()) 
                procesoTTS.generaAif();
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
        }
    }


    // Cierre de archivos
    public void close()
    {
        // Throws if the document never loaded, because docTrab is still null.
        docTrab.close();
    }

    /**
     * Speaks the top-level elements of one type that fall inside a 1-based range, counted only
     * among elements of that type, and in per-range mode first points ProcesoTTS at a fresh file
     * for this range.
     */
    private void procDocumento(String tipo, int rangoIni, int rangoFin, String prefRango, String auxStr) {
       
        OdfElement elementoTrt = null;
        
        int contador = 0;

        // The per-range name is prefix, "G", the group number, then the range's own prefix if set,
        // otherwise the type tag. For example, prefix doc, group 2 and a third li range without a
        // prefix give docG2LI3, while Prefijo-rango intro gives docG2intro.
        if (!analiser.getUnico()) { 
            if (prefRango.length() > 0) {
                nombreArch = new String(analiser.getPrefijo().concat("G").
                        concat(String.valueOf(contGeneral)).concat(prefRango));
            } else {
                nombreArch = new String(analiser.getPrefijo().concat("G").
                        concat(String.valueOf(contGeneral)).concat(auxStr));
            }
            String nombreAudio = Paths.get(dirDestino, nombreArch).toAbsolutePath().
                    toString();
            procesoTTS.setNomArch(nombreAudio);
            // The new name and flag are set before any text of this range reaches textToSpeech.
            procesoTTS.setNuevoArch(true);
        }

        // Only direct children of office:text are visited, so with pa a paragraph inside a
        // section, table or list is not counted; it is reached only through its container's
        // handler.
        elementoTrt = (OdfElement) contentroot.getFirstElementChild();
        // numElem bounds the walk so the sibling chain is followed once per child element; for an
        // empty body the loop does not run and the null first child is not used.
        int numElem = contentroot.getChildElementCount();
        int contLeidos = 1;
        // With Inicio 2 and Final 4 on pa, paragraphs 2, 3 and 4 are spoken, and after the fourth
        // is counted contador equals 4 and the loop stops. A rangoFin of 0 keeps it running to the
        // end, and Inicio 0 or 1 both start at the first match.
        while ((contLeidos <= numElem) && ((contador < rangoFin) || (rangoFin == 0))) 
        { 
            // Each kind is tested separately, but an element belongs to only one of these classes,
            // so even with to it is counted once.
            if ((tipo.equals ("pa") || (tipo.equals ("to"))) &&
                    (elementoTrt instanceof TextPElement))
            {
                contador++;
                if (contador >= rangoIni)
                    procElementoP (elementoTrt);
            }
            if ((tipo.equals ("he") || (tipo.equals ("to"))) &&
                    (elementoTrt instanceof TextHElement))
            {
                contador++;
                if (contador >= rangoIni)
                    procElementoP (elementoTrt);
            }
            if (( tipo.equals ("li") || (tipo.equals ("to"))) &&
                    (elementoTrt instanceof TextListElement))
            {
                contador++;
                if (contador >= rangoIni)
                    procElementoLista (elementoTrt);
            }
            if ((tipo.equals ("ta") || (tipo.equals ("to"))) &&
                    (elementoTrt instanceof TableTableElement))
            { 
                contador++;
                if (contador >= rangoIni)
                    procElementoTabla (elementoTrt);
            }
            if ((tipo.equals ("tc") || (tipo.equals ("to"))) &&
                    (elementoTrt instanceof TextTableOfContentElement))
            {  
                contador++;
                if (contador >= rangoIni)
                    procElementoIndice (elementoTrt);
            }
            if ((tipo.equals ("se") || (tipo.equals ("to"))) &&
                    (elementoTrt instanceof TextSectionElement))
            {
                contador++;
                if (contador >= rangoIni)
                    procElementoSeccion (elementoTrt);
            }
            // Advances whether or not the element matched; other top-level children are passed
            // over without being counted.
            contLeidos++;            
            elementoTrt = (OdfElement) elementoTrt.getNextElementSibling();
        }
    }

    
     // Procesamiento del elemento text:p que estan dentro de un office:text
    private void procElementoP(OdfElement elementoTrt) {

        String textoTTS = null;

     // Verificaciones de la conversion a texto para el procesamiento de la traduccion
     int numElem = elementoTrt.getChildElementCount();
     // getLength is the number of child nodes, text included, while getChildElementCount counts
     // only elements; together they tell an empty element from a text-only one.
     int numNodos = elementoTrt.getLength();

    // Paragraphs and headings both come here. An empty element is skipped; a text-only one is
    // spoken from its plain text content; otherwise obtenerTexto flattens spans, spaces, links,
    // notes and drawings.
    if (numNodos == 0)
        return;

    if (numElem == 0)
    {
       textoTTS = elementoTrt.getTextContent();
       procesoTTS.textToSpeech(textoTTS, analiser.getIdioma()); 
       return;
    }

     textoTTS = obtenerTexto(elementoTrt);

    procesoTTS.textToSpeech(textoTTS, analiser.getIdioma());

    }
    
     // Procesamiento del elemento text:list que estan dentro de un office:text
    private void procElementoLista(OdfElement elementoTrt) {

        String textoTTS = null;

     int numElem = elementoTrt.getChildElementCount();
     int numNodos = elementoTrt.getLength();

    if (numNodos == 0)
        return;

    if (numElem == 0)
    {
       textoTTS = elementoTrt.getTextContent();
       procesoTTS.textToSpeech (textoTTS, analiser.getIdioma());
       return;
    }
    
    // The list's own children are walked here so each list item starts a new line and a header is
    // set off by a space. For example, items a and b give a newline, a, a newline, b.
    StringBuilder sb = new StringBuilder();
    final NodeList nodeList = elementoTrt.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++)
    {
      final Node node = nodeList.item(i);
      if (node.getNodeType() == Node.TEXT_NODE)
      {
        final String contenido = node.getNodeValue();
        sb.append(contenido);

      }
      else if (node.getNodeType() == Node.ELEMENT_NODE)
      {   
          if (node instanceof TextListHeaderElement)
            sb.append(' ');
          else if (node instanceof TextListItemElement)
            sb.append('\n');

          // Every element child with child nodes is flattened through obtenerTexto, after the
          // separator chosen above.
          if (((OdfElement) node).getLength() > 0) {
            sb.append(obtenerTexto((OdfElement) node));
          }
    }  
  }
   
    textoTTS = sb.toString();
    procesoTTS.textToSpeech (textoTTS, analiser.getIdioma()); 
    }
    
     // Procesamiento del elemento table:table que estan dentro de un office:text
    private void procElementoTabla(OdfElement elementoTrt) {

        String textoTTS = null;
  
        int numElem = elementoTrt.getChildElementCount();
        int numNodos = elementoTrt.getLength(); 
        if (numNodos == 0) {
            return;
        }
        if (numElem == 0) {
            textoTTS = elementoTrt.getTextContent();
            procesoTTS.textToSpeech(textoTTS, analiser.getIdioma());
            return;
        }
        
        // Same empty and text-only shortcuts as procElementoP; structured tables go through
        // obtenerTextoTabla, which puts each cell on its own line.
        textoTTS = obtenerTextoTabla (elementoTrt);
 
        procesoTTS.textToSpeech (textoTTS, analiser.getIdioma());
    }
    
     // Procesamiento del elemento text:table-of-content que estan dentro de un office:text
    private void procElementoIndice(OdfElement elementoTrt) {

        String textoTTS = null;
  
        int numElem = elementoTrt.getChildElementCount();
        int numNodos = elementoTrt.getLength();

        if (numNodos == 0) {
            return;
        }
        if (numElem == 0) {
            textoTTS = elementoTrt.getTextContent();
            procesoTTS.textToSpeech(textoTTS, analiser.getIdioma());
            return;
        }
        // obtenerTextoIndice keeps the index title and body entries and adds nothing for element
        // types it does not list.
        textoTTS = obtenerTextoIndice (elementoTrt);
        
        procesoTTS.textToSpeech (textoTTS, analiser.getIdioma()); 
    }
    
     // Procesamiento del elemento text:section que estan dentro de un office:text
    private void procElementoSeccion(OdfElement elementoTrt) {

        String textoTTS = null;
  
        int numElem = elementoTrt.getChildElementCount();
        int numNodos = elementoTrt.getLength();

        if (numNodos == 0) {
            return;
        }
        if (numElem == 0) {
            textoTTS = elementoTrt.getTextContent();
            procesoTTS.textToSpeech(textoTTS, analiser.getIdioma());
            return;
        }
        
        // obtenerTextoSeccion routes the section's tables, indexes and paragraphs to their own
        // flatteners.
        textoTTS = obtenerTextoSeccion (elementoTrt);
        
        procesoTTS.textToSpeech (textoTTS, analiser.getIdioma());
    }
    
    /**
     * Flattens the text inside a drawing element and is reached from obtenerTexto only when
     * Analyser.getImagen is set. Paragraphs, headings, lists and text boxes are preceded by a
     * space, and tables are added without one. Any other element except an annotation is searched
     * recursively, so text in frames, groups or shapes at any depth is kept. An element with no
     * child nodes yields an empty string.
     */
    private String procesaDraw(Node pNode) {

    final StringBuilder sb = new StringBuilder();
    OdfElement elementoTrt = (OdfElement) pNode;
    int numNodos = elementoTrt.getLength();

    if (numNodos == 0)
        return "";
    
    final NodeList nodeList = elementoTrt.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {

      final Node node = nodeList.item(i);
      if (node.getNodeType() == Node.TEXT_NODE) {
        // Es un elemento texto
        final String contenido = node.getNodeValue();
          sb.append(contenido);
      }
      else if (node.getNodeType() == Node.ELEMENT_NODE) {
        if (node instanceof TextHElement || node instanceof TextPElement) { 
            if (((OdfElement) node).getLength() > 0) {
                sb.append(' ');
                sb.append(obtenerTexto((OdfElement) node));
            }
        }
        else if (node instanceof TextListElement) {
            if (((OdfElement) node).getLength() > 0) {
                sb.append(' ');
                sb.append(obtenerTexto((OdfElement) node));
            }
        }
        else if (node instanceof TableTableElement) {
            if (((OdfElement) node).getLength() > 0) {
                sb.append(obtenerTextoTabla((OdfElement) node));
            }
        }
        else if (node instanceof DrawTextBoxElement) {
            if (((OdfElement) node).getLength() > 0) {
                sb.append(' ');
                sb.append(procesaDraw(node));
            }
        }
        else if (!(node instanceof OfficeAnnotationElement))
        {
            if (((OdfElement) node).getLength() > 0) {
                sb.append(procesaDraw(node));
            }
        } 
      }
    } 
    return sb.toString();
  }
    
    /**
     * Inline flattener shared by every handler: text nodes are copied, and each element child is
     * either rendered specially (span, space, tab, line break, link, note, drawing) or flattened
     * recursively by the final branch, with annotations left out. Branch order matters, because
     * the catch-all at the end would otherwise take notes and drawings without the Analyser
     * checks.
     */
    private String obtenerTexto(OdfElement odfElement) {

    final StringBuilder sb = new StringBuilder();

    final NodeList nodeList = odfElement.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      final Node node = nodeList.item(i);
      if (node.getNodeType() == Node.TEXT_NODE) {
        // Es un elemento texto
        final String contenido = node.getNodeValue();
          sb.append(contenido);
      }
      else if (node.getNodeType() == Node.ELEMENT_NODE) {
        // Elemento tipo span
          if (node instanceof TextSpanElement) {
              // A span is flattened with getTextContent, so a text:s inside it adds no space
              // because that empty element has no text content.
              sb.append(node.getTextContent());
          } else if (node.getNodeName().equals("text:s")) {
            // Nodo s. Mete espacios
            final Integer count = ((TextSElement) node).getTextCAttribute();
            // The text:c attribute gives the number of spaces, so 3 appends three; a null count
            // appends none.
            for (int j = 0; j < (count != null ? count.intValue() : 0); j++) {
              sb.append(' ');
            }
          } else if (node.getNodeName().equals("text:tab")) {
            // Nodo tab. Mete un salto de tab
            sb.append('\t');
          } else if (node.getNodeName().equals("text:line-break")) {
            // Nodo line-break. Mete un fin de linea
            String lineseperator = System.getProperty("line.separator");
            // Uses the platform's line separator rather than a fixed newline character.
            sb.append(lineseperator);
          } else if (node.getNodeName().equals("text:a")) {
              // Only the hyperlink's visible text is kept; the link target is not read.
              sb.append(TextHyperlink.getInstanceof((TextAElement) node)
                                .getTextContent());
          }
          else if ((node instanceof DrawFrameElement) || (node instanceof Dr3dSceneElement)) {
              // Frames, 3D scenes and the other drawing kinds below contribute text only when
              // Analyser.getImagen is true; otherwise they add nothing.
              if (analiser.getImagen())
                sb.append(procesaDraw(node));
          }
          else if ((node instanceof DrawCustomShapeElement) || (node instanceof DrawAElement)) {
              if (analiser.getImagen())
                sb.append(procesaDraw(node));
          }
          else if ((node instanceof DrawCaptionElement) || (node instanceof DrawCircleElement)) {
              if (analiser.getImagen())
                sb.append(procesaDraw(node));
          }
          
          else if (node instanceof TextNoteElement) {
              // With getNota the note body is read between two spaces and the citation is left
              // out; without it the whole note adds nothing.
              if (analiser.getNota()) {
                TextNoteBodyElement textbody  =
                        TextNoteElement.findFirstChildNode(TextNoteBodyElement.class,
                                                     node);
                sb.append(' ');
                sb.append(textbody.getTextContent());
                sb.append(' ');
              }
            
          } 
          else if ((node instanceof DrawConnectorElement) ||
                   (node instanceof DrawControlElement) ||
                     (node instanceof DrawCustomShapeElement) ||
                       (node instanceof DrawEllipseElement) ||
                         (node instanceof DrawGElement) ||
                           (node instanceof DrawLineElement) ||
                             (node instanceof DrawMeasureElement) ||
                               (node instanceof DrawPageThumbnailElement) ||
                                 (node instanceof DrawPathElement) ||
                                   (node instanceof DrawPolygonElement) ||
                                     (node instanceof DrawPolylineElement) ||
                                       (node instanceof DrawRectElement) ||
                                         (node instanceof DrawRegularPolygonElement)   ) {
              if (analiser.getImagen()) {
                sb.append(procesaDraw(node));
              }
          }
          else if (!(node instanceof OfficeAnnotationElement))
          {
              // Catch-all for every remaining element, including the text:p inside table cells or
              // list items: a list header gets a leading space and a list item a leading newline
              // before recursion, as in procElementoLista.
              if (node instanceof TextListHeaderElement)
                sb.append(' ');
              if (node instanceof TextListItemElement)
                sb.append('\n');
              // Elements without child nodes add nothing.
              if (((OdfElement) node).getLength() > 0) {
                sb.append(obtenerTexto((OdfElement) node));
              }
          }          
      }
    }
    return sb.toString();
  }
    
    /**
     * Walks table structure recursively: row containers (rows, header rows, row groups) and rows
     * recurse into this method, while each cell, covered cell and table description starts a new
     * line and is flattened with obtenerTexto. Any other element child adds nothing. For example,
     * a two-by-two table with a and b in the first row and c and d in the second gives newline a
     * newline b newline c newline d, with row ends not marked.
     */
    private String obtenerTextoTabla (OdfElement odfElement) {

    final StringBuilder sb = new StringBuilder();

    final NodeList nodeList = odfElement.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      final Node node = nodeList.item(i);
      if (node.getNodeType() == Node.TEXT_NODE) {
        // Es un elemento texto
        final String contenido = node.getNodeValue();
          sb.append(contenido);
      }
      else if (node.getNodeType() == Node.ELEMENT_NODE) {
          // The checks are separate ifs, but each node matches at most one of these classes.
          if (node instanceof TableTableRowElement) {
              if (((OdfElement) node).getLength() > 0) {
                sb.append(obtenerTextoTabla((OdfElement) node));
              }
          }
        if (node instanceof TableTableCellElement) {
              if (((OdfElement) node).getLength() > 0) {
                sb.append('\n');
                sb.append(obtenerTexto((OdfElement) node));
            }
        }
            if (node instanceof TableTableRowsElement) {
              if (((OdfElement) node).getLength() > 0) {
                sb.append(obtenerTextoTabla((OdfElement) node));
              }
          }
        if (node instanceof TableDescElement) {
              if (((OdfElement) node).getLength() > 0) {
                sb.append('\n');
                sb.append(obtenerTexto((OdfElement) node));
            }
        }
            if (node instanceof TableTableHeaderRowsElement) {
              if (((OdfElement) node).getLength() > 0) {
                sb.append(obtenerTextoTabla((OdfElement) node));
              }
          }
        if (node instanceof TableCoveredTableCellElement) {
              if (((OdfElement) node).getLength() > 0) {
                sb.append('\n');
                sb.append(obtenerTexto((OdfElement) node));
            }
        }
            if (node instanceof TableTableRowGroupElement) {
              if (((OdfElement) node).getLength() > 0) {
                sb.append(obtenerTextoTabla((OdfElement) node));
              }
          }      
      }
    }
    return sb.toString();
  }
    
    /**
     * Walks index-like structures: index bodies and every index kind recurse here. Titles,
     * paragraphs, headings, lists and numbers are flattened by obtenerTexto after a space, and
     * tables by obtenerTextoTabla after a space. Element children of any other type add nothing.
     */
    private String obtenerTextoIndice (OdfElement odfElement) {
        
    final StringBuilder sb = new StringBuilder();

    final NodeList nodeList = odfElement.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      final Node node = nodeList.item(i);
      if (node.getNodeType() == Node.TEXT_NODE) {
        // Es un elemento texto
        final String contenido = node.getNodeValue();
          sb.append(contenido);
      }
      else if (node.getNodeType() == Node.ELEMENT_NODE) {
          if (node instanceof TextIndexBodyElement) {
                if (((OdfElement) node).getLength() > 0) {
                    sb.append(obtenerTextoIndice((OdfElement) node));
                }
            }
          if (node instanceof TextAlphabeticalIndexElement) {
                if (((OdfElement) node).getLength() > 0) {
                    sb.append(obtenerTextoIndice((OdfElement) node));
                }
            }
          if (node instanceof TextBibliographyElement) {
                if (((OdfElement) node).getLength() > 0) {
                    sb.append(obtenerTextoIndice((OdfElement) node));
                }
            }
          if (node instanceof TextHElement) {
              if (((OdfElement) node).getLength() > 0) {
                  sb.append(' ');
                  sb.append(obtenerTexto((OdfElement) node));
              }
          }
          
          if (node instanceof TextPElement) {
              if (((OdfElement) node).getLength() > 0) {
                  sb.append(' ');
                  sb.append(obtenerTexto((OdfElement) node));
              }
          }
          
          if (node instanceof TextIllustrationIndexElement) {
                if (((OdfElement) node).getLength() > 0) {
                    sb.append(obtenerTextoIndice((OdfElement) node));
                }
            }
          if (node instanceof TextIndexTitleElement) {
              if (((OdfElement) node).getLength() > 0) {
                  sb.append(' ');
                  sb.append(obtenerTexto((OdfElement) node));
              }
          }
          if (node instanceof TextListElement) {
              if (((OdfElement) node).getLength() > 0) {
                  sb.append(' ');
                  sb.append(obtenerTexto((OdfElement) node));
              }
          }
          // A numbered paragraph recurses here, so its text:number and inner paragraph are each
          // read by the branches of this method.
          if (node instanceof TextNumberedParagraphElement) {
                if (((OdfElement) node).getLength() > 0) {
                    sb.append(obtenerTextoIndice((OdfElement) node));
                }
            }
          if (node instanceof TextNumberElement) {
              if (((OdfElement) node).getLength() > 0) {
                  sb.append(' ');
                  sb.append(obtenerTexto((OdfElement) node));
              }
          }
          if (node instanceof TextObjectIndexElement) {
                if (((OdfElement) node).getLength() > 0) {
                    sb.append(obtenerTextoIndice((OdfElement) node));
                }
            }
          if (node instanceof TableTableElement) {
              if (((OdfElement) node).getLength() > 0) {
                  sb.append(' ');
                  sb.append(obtenerTextoTabla((OdfElement) node));
              }
          }
          
          if (node instanceof TextTableIndexElement) {
                if (((OdfElement) node).getLength() > 0) {
                    sb.append(obtenerTextoIndice((OdfElement) node));
                }
            }
          if (node instanceof TextTableOfContentElement) {
                if (((OdfElement) node).getLength() > 0) {
                    sb.append(obtenerTextoIndice((OdfElement) node));
                }
            }
          if (node instanceof TextUserIndexElement) {
                if (((OdfElement) node).getLength() > 0) {
                    sb.append(obtenerTextoIndice((OdfElement) node));
                }
            }
          // A section nested in an index is read with this method's rules, not those of
          // obtenerTextoSeccion.
          if (node instanceof TextSectionElement) {
                if (((OdfElement) node).getLength() > 0) {
                    sb.append(obtenerTextoIndice((OdfElement) node));
                }
            }           
      }
    }
    return sb.toString();
  }
    
    /**
     * Walks a section: nested sections, bibliographies and numbered paragraphs recurse here, and
     * tables go to obtenerTextoTabla. Index kinds and tables of contents go to obtenerTextoIndice,
     * while headings, paragraphs, lists and numbers go to obtenerTexto. Tables, headings,
     * paragraphs, lists and numbers get a leading space. Other element children add nothing.
     */
    private String obtenerTextoSeccion(OdfElement odfElement) {
        
    final StringBuilder sb = new StringBuilder();

    final NodeList nodeList = odfElement.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      final Node node = nodeList.item(i);
      if (node.getNodeType() == Node.TEXT_NODE) {
        // Es un elemento texto
        final String contenido = node.getNodeValue();
          sb.append(contenido);
      }
      else if (node.getNodeType() == Node.ELEMENT_NODE) {
          if (node instanceof TableTableElement) {
              if (((OdfElement) node).getLength() > 0) {
                  sb.append(' ');
                  sb.append(obtenerTextoTabla((OdfElement) node));
              }
          }
          if (node instanceof TextAlphabeticalIndexElement) {
                if (((OdfElement) node).getLength() > 0) {
                    sb.append(obtenerTextoIndice((OdfElement) node));
                }
            }
          if (node instanceof TextBibliographyElement) {
                if (((OdfElement) node).getLength() > 0) {
                    // A bibliography's children go through this method, so only the kinds listed
                    // here, such as its index body, are kept.
                    sb.append(obtenerTextoSeccion((OdfElement) node));
                }
            }
          if ((node instanceof TextIndexBodyElement) || (node instanceof TextTableOfContentElement)) {
                if (((OdfElement) node).getLength() > 0) {
                    sb.append(obtenerTextoIndice((OdfElement) node));
                }
            }
          if ((node instanceof TextHElement) || (node instanceof TextPElement)) {
              if (((OdfElement) node).getLength() > 0) {
                  sb.append(' ');
                  sb.append(obtenerTexto((OdfElement) node));
              }
          }
          
          if ((node instanceof TextIllustrationIndexElement) || (node instanceof TextUserIndexElement)) {
                if (((OdfElement) node).getLength() > 0) {
                    sb.append(obtenerTextoIndice((OdfElement) node));
                }
            }
          if ((node instanceof TextListElement) || (node instanceof TextNumberElement)) {
              if (((OdfElement) node).getLength() > 0) {
                  sb.append(' ');
                  sb.append(obtenerTexto((OdfElement) node));
              }
          }
          if (node instanceof TextNumberedParagraphElement) {
                if (((OdfElement) node).getLength() > 0) {
                    // A numbered paragraph's text:number and inner paragraph are picked up by the
                    // number and paragraph branches of this method.
                    sb.append(obtenerTextoSeccion((OdfElement) node));
                }
            }
          if ((node instanceof TextObjectIndexElement) || (node instanceof TextTableIndexElement)) {
                if (((OdfElement) node).getLength() > 0) {
                    sb.append(obtenerTextoIndice((OdfElement) node));
                }
            }
           if (node instanceof TextSectionElement) {
                if (((OdfElement) node).getLength() > 0) {
                    // Nested sections recurse with no separator, so their text joins the parent's
                    // directly.
                    sb.append(obtenerTextoSeccion((OdfElement) node));
                }
            }
      }
    }
    return sb.toString();
  }
    
    
}
