import es.calteto.druida.base.ObjetoXML;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Página "produccion" construida en código para el modo producción (XML.GUI vacío). */
public class produccion implements ObjetoXML {

  /**
   * The PAGINA element is returned unattached to doc; the caller decides where it goes.
   */
  public Element getXML(Document doc) {
    Element pagina = doc.createElement("PAGINA");
    Element texto = doc.createElement("TEXT");
    texto.setAttribute("nombre", "texto");
    texto.setAttribute("valor", "");
    pagina.appendChild(texto);
    return pagina;
  }
}
