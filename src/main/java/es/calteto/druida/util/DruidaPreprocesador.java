/*
 * Static helpers that rework page documents. generaInformeFOP renders a file in the TMP.UPLOAD
 * directory into a .fo file through a FOP Driver built by reflection. transformarComponente
 * replaces each COMPONENTE element with the GUI and JavaScript produced by the component class it
 * names. transformarIdioma stamps xml:lang on every PAGINA element. The Class objects used to find
 * reflective constructors are loaded lazily and cached in static fields that these methods share.
 */
package es.calteto.druida.util;

import es.calteto.druida.Contexto;
import es.calteto.druida.base.DruidaComponente;
import es.calteto.druida.base.DruidaConstructor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DruidaPreprocesador {

	static Class claseString;
	static Class claseParserBase;
	static Class claseDocument;

	static Class claseInputSource;
	static Class claseOutputStream;

	/**
	 * Turns a missing class into NoClassDefFoundError, which is an Error, so catch blocks for
	 * Exception in the callers do not catch it.
	 */
	static Class cargarClase(String p){
		try{
			return Class.forName(p);
		}catch(java.lang.ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Reads TMP.UPLOAD/s_fichero and writes TMP.UPLOAD/s_fichero.fo; with p_borrar set, the input
	 * file is deleted after a successful run.
	 */
	public static void generaInformeFOP(String s_fichero,boolean p_borrar) throws Exception
	{

		// Setup input and output files
		try{
			InputSource is = new InputSource(Contexto.getPropiedad("TMP.UPLOAD") + File.separator + s_fichero);
			OutputStream os = new FileOutputStream(Contexto.getPropiedad("TMP.UPLOAD") + File.separator + s_fichero + ".fo");

			Class clases[] = {(claseInputSource != null ? claseInputSource : (claseInputSource = cargarClase("org.xml.sax.InputSource"))),
							  (claseOutputStream != null ? claseOutputStream : (claseOutputStream = cargarClase("java.io.OutputStream"))) };
			Object objetos[] = {is,os};
			Object driver = DruidaConstructor.getObjetoNegocio("org.apache.fop.apps.Driver",clases,objetos);

			Method  methodoSetRenderer = driver.getClass().getMethod("setRenderer",new Class [] {Integer.TYPE});
			methodoSetRenderer.invoke(driver,new Object[]{new Integer("1")});

			// getDeclaredMethod finds run only if the Driver class declares it itself, not if it
			// is inherited.
			Method  methodoRun = driver.getClass().getDeclaredMethod("run",new Class[0]);
			methodoRun.invoke(driver,new Object[0]);

			// Clean-up
			os.close();
			if (p_borrar){
				File fUpload = new File(Contexto.getPropiedad("TMP.UPLOAD") + File.separator + s_fichero);
				fUpload.delete();
			}
		}
	    catch(InvocationTargetException i)
		{
			// When the Driver fails, both the input and the output file are deleted whatever
			// p_borrar says, and only the text of the cause is rethrown.
			File fUpload = new File(Contexto.getPropiedad("TMP.UPLOAD") + File.separator + s_fichero);
			fUpload.delete();
			File fTmp = new File(Contexto.getPropiedad("TMP.UPLOAD") + File.separator + s_fichero + ".fo");
			fTmp.delete();
			throw new Exception(i.getTargetException().toString());
		}
	}

	/**
	 * Returns four items in order: attachment, content, a Boolean for descargable, and the same
	 * doc. The first two become the text nulo when no component supplied them. With several
	 * components, the last one that has an attachment wins, and descargable comes from the last
	 * component.
	 */
	public static java.util.ArrayList transformarComponente(Document doc,String pRuta,String VERSION) throws Exception
	{
		java.util.ArrayList al = new java.util.ArrayList();

		NodeList lista = null;
		String sAttachment = null;
		String sContent = null;
		boolean descargable = false;

		 //--- COMPONENTE
		lista=doc.getElementsByTagName("COMPONENTE");
		if (lista.getLength()>0)
		{
			int length=lista.getLength();
			for (int i=0;i<length;i++)
			{
				// La lista es viva y cada COMPONENTE sale de la página: el siguiente es el primero
				Node dom1=lista.item(0);

				Node clase=null;
				String sClase="";
				clase=dom1.getAttributes().getNamedItem("clase");
				if (clase==null)
				{
					// A COMPONENTE without the clase attribute stops the whole transformation, and
					// the components handled before it stay transformed in doc.
					throw new Exception("No existe el atributo clase en el tag COMPONENTE");
				}
				else
					sClase=clase.getNodeValue();
				DruidaComponente comp = null;
				try
				{
					if (sClase!=null && sClase.length()>0)
					{
						// The constructor looked up is (String, ParserBase, Document, String),
						// filled with pRuta, the shared parser, doc and VERSION.
						Class clases[] = {(claseString != null ? claseString : (claseString = cargarClase("java.lang.String"))),
										  (claseParserBase != null ? claseParserBase : (claseParserBase = cargarClase("es.calteto.druida.parser.ParserBase"))),
										  (claseDocument != null ? claseDocument : (claseDocument = cargarClase("org.w3c.dom.Document"))),
										  (claseString != null ? claseString : (claseString = cargarClase("java.lang.String"))) };
						 Object objetos[] = {pRuta,Contexto.getParser(),doc,VERSION};
						comp = (DruidaComponente)DruidaConstructor.getObjetoNegocio(sClase,clases,objetos);
					}
				}
				catch (ClassNotFoundException cnf)
				{
					throw new Exception("Falta el componente "+sClase);
				}
				catch (Exception e)
				{
					throw e;
				}

				if (comp.getAttachment() != null)
				{
					sAttachment = comp.getAttachment();
					sContent = comp.getContent();
				}

				Node javascriptInicial=null;
				Node padre = dom1.getParentNode();
				// --- si el padre es el propio documento no se trata como nodo padre
				if (padre.getNodeType() == Node.DOCUMENT_NODE)
				{
					padre = null;
				}

				// A component at root level gets no JavaScript, since there is no parent element
				// to append it to.
				if(comp.getJAVASCRIPT() != null && padre != null){
					Node js = doc.importNode(Contexto.getParser().convierte(comp.getJAVASCRIPT()).getDocumentElement(), true);
					padre.appendChild(js);
				}

				Node guiComp=null;
				if(comp.getGUI() != null){
					// importNode copies the separately parsed GUI into doc; a node from another
					// document cannot be inserted directly.
					guiComp = doc.importNode(Contexto.getParser().convierte(comp.getGUI()).getDocumentElement(), true);
					if (padre != null)
						padre.insertBefore(guiComp, dom1);
					else{
						// The old root is removed first because a DOM document admits only one
						// element child.
						doc.removeChild(dom1);
						doc.appendChild(guiComp);
					}
				}

				if (padre != null)
				{
					padre.removeChild(dom1);
				}

				descargable = comp.getDescargable();
			}
		}
		if (sAttachment == null) sAttachment = "nulo";
		if (sContent == null) sContent = "nulo";
		al.add(sAttachment);
		al.add(sContent);
		al.add(new Boolean(descargable));
		al.add(doc);

		return al;
	}

	/**
	 * Sets or overwrites xml:lang with pIdioma on every PAGINA element and returns the same doc
	 * object; when there is no PAGINA, doc is returned unchanged.
	 */
	public static Document transformarIdioma(Document doc,String pRuta,String VERSION,String pIdioma) throws Exception
	{
		NodeList lista = null;

		 //--- PAGINA
		lista=doc.getElementsByTagName("PAGINA");
		if (lista.getLength()>0)
		{
			int length = lista.getLength();
			for (int i=0;i<length;i++)
			{
				Node dom1=lista.item(i);
				if (dom1.getAttributes() != null ){
					if ( dom1.getAttributes().getNamedItem("xml:lang") != null ){
						Node modificar = dom1.getAttributes().getNamedItem("xml:lang");
						if ( modificar != null )
							modificar.setNodeValue(pIdioma);
					}
					else{
						((org.w3c.dom.Element)dom1).setAttribute("xml:lang",pIdioma);
					}
				}
				else{
					((org.w3c.dom.Element)dom1).setAttribute("xml:lang",pIdioma);
				}

			}
			return doc;
		}
		else{
			return doc;
		}
	}
}
