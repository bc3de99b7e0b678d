package es.calteto.druida.base;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Interface de los objetos que se representan como XML
 */
public interface ObjetoXML {

    /**
     * Obtiene el objeto XML como un dom para enviar al cliente.
     *
     * @param docIN Documento donde insertar el xml.
     * @return Un elemento XML a partir del documento parseado.
     */
    public Element getXML(Document docIN);
}
