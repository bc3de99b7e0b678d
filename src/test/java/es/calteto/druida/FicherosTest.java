/*
 * Checks binary responses and uploads: a PDF report rendered with FOP, reports generated into
 * TMP.UPLOAD from a business object, a file download, and multipart uploads read with
 * MultipartRequest. peticion and cuerpo talk to the test server directly, so headers and raw
 * bodies can be checked. Bodies are read as ISO-8859-1, which maps each byte to one char, so PDF
 * bytes survive the round trip through a String.
 */
package es.calteto.druida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.calteto.druida.util.MultipartRequest;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

/** Informes PDF con FOP, descargas y subidas de ficheros. */
public class FicherosTest {

  static HttpURLConnection peticion(String consulta) throws Exception {
    return (HttpURLConnection) new URL(Servidor.url() + "?" + consulta).openConnection();
  }

  static String cuerpo(HttpURLConnection con) throws Exception {
    // Responses with status 400 or higher are read from the error stream, so the server's message
    // still shows in a failed assertion.
    InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
    return new String(in.readAllBytes(), "ISO-8859-1");
  }

  public static class Informe extends DruidaBase {
    public void inicio() throws Exception {
      informe("informe");
    }

    public void ejecucion() throws Exception {
      asignar("LISTA", "datos", conectar("lista"), "lista");
    }
  }

  @Test
  public void informePdfDescargado() throws Exception {
    HttpURLConnection con = peticion("ON=es.calteto.druida.FicherosTest$Informe");
    String pdf = cuerpo(con);
    assertTrue(pdf.substring(0, Math.min(300, pdf.length())), pdf.startsWith("%PDF"));
    // El título del INFORME, no el de la página, en el contenido (comprimido) de la página del PDF
    byte[] contenido = pdf.substring(pdf.indexOf("stream\n") + 7, pdf.indexOf("endstream")).getBytes("ISO-8859-1");
    String texto = new String(new java.util.zip.InflaterInputStream(new java.io.ByteArrayInputStream(contenido)).readAllBytes(), "ISO-8859-1");
    assertTrue(texto, texto.contains("[(Ventas) -278.0 (del) -278.0 (mes) ] TJ"));
    // The PDF must arrive as an attachment named ventas.pdf.
    assertEquals("attachment; filename=\"ventas.pdf\";", con.getHeaderField("Content-Disposition"));
  }

  public static class InformeConector extends DruidaBase {
    public void inicio() throws Exception {
      pagina("informe");
    }

    public void ejecucion() throws Exception {
      asignar("LISTA", "datos", conectar("lista"), "lista");
      // generaInforme is called three ways: with a connector, with an XML string, and with the
      // page alone. Each returned name is a file under TMP.UPLOAD, and the three are joined with
      // "|" into the titulo attribute so the test can find them in the raw XML.
      String conector = generaInforme("druida/drd30_FOP", conectar("lista"));
      String xml = generaInforme("druida/drd30_FOP", "<ROWSET><ROW><CAMPO>tres</CAMPO></ROW></ROWSET>");
      String pagina = generaInforme("druida/drd30_FOP");
      asignarAtributo("INFORME", "ventas", "titulo", conector + "|" + xml + "|" + pagina);
    }
  }

  @Test
  public void informesDesdeUnObjetoDeNegocio() throws Exception {
    String xml = Servidor.get("ON=es.calteto.druida.FicherosTest$InformeConector&parsear=no");
    assertTrue(xml, xml.contains("titulo=\""));
    // Finds titulo=" after the <INFORME tag, skips its 8 chars, and splits the value up to the
    // closing quote at "|".
    String valor = xml.substring(xml.indexOf("titulo=\"", xml.indexOf("<INFORME")) + 8);
    String[] nombres = valor.substring(0, valor.indexOf('"')).split("\\|");
    for (String nombre : nombres) {
      File f = new File(Contexto.getPropiedad("TMP.UPLOAD"), nombre);
      assertTrue(xml, new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }
    // The generated PDFs are deleted only after every one has been checked.
    for (String nombre : nombres)
      new File(Contexto.getPropiedad("TMP.UPLOAD"), nombre).delete();
  }

  public static class Descarga extends DruidaBase {
    public void inicio() throws Exception {
      fichero("descarga");
    }

    public void ejecucion() throws Exception {
    }
  }

  @Test
  public void descargaDeUnFichero() throws Exception {
    Servidor.url();
    File f = new File(Contexto.getPropiedad("TMP.UPLOAD"), "descarga.txt");
    Files.write(f.toPath(), "contenido del fichero".getBytes());
    HttpURLConnection con = peticion("ON=es.calteto.druida.FicherosTest$Descarga");
    assertEquals("contenido del fichero", cuerpo(con));
    assertEquals("attachment; filename=\"datos.txt\";", con.getHeaderField("Content-Disposition"));
    // Sending the download must also delete the source file, which this last check confirms.
    assertFalse(f.exists());
  }

  public static class Subida extends EnPagina {
    public void ejecucion() throws Exception {
      // Uploads go under TMP.UPLOAD/subidas. The path shown in texto is cut after that folder, so
      // a plain upload shows /subido.txt.
      String carpeta = Contexto.getPropiedad("TMP.UPLOAD") + "/subidas";
      new File(carpeta).mkdirs();
      MultipartRequest mr = new MultipartRequest(getRequest(), carpeta);
      File f = mr.getFile("fichero");
      // A compressed upload shows only "zip" instead of its bytes.
      asignar("TEXT", "texto", mr.getParameter("nota") + "|" + f.getPath().substring(carpeta.length()) + "|"
          + (f.getName().endsWith(".zip") ? "zip" : new String(Files.readAllBytes(f.toPath()))));
    }
  }

  static String sube(String campos) throws Exception {
    HttpURLConnection con = peticion("ON=es.calteto.druida.FicherosTest$Subida");
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
    // The body ends with the fichero part and the closing --XyZ-- boundary, and any extra fields
    // from campos come before it.
    String cuerpo = campos + "--XyZ\r\nContent-Disposition: form-data; name=\"fichero\"; filename=\"subido.txt\"\r\n"
        + "Content-Type: text/plain\r\n\r\nlinea subida\r\n--XyZ--\r\n";
    OutputStream out = con.getOutputStream();
    out.write(cuerpo.getBytes());
    out.close();
    return cuerpo(con);
  }

  static String campo(String nombre, String valor) {
    // Builds one form-data text field delimited by the XyZ boundary.
    return "--XyZ\r\nContent-Disposition: form-data; name=\"" + nombre + "\"\r\n\r\n" + valor + "\r\n";
  }

  @Test
  public void subidaDeFicheros() throws Exception {
    String html = sube(campo("nota", "sin ruta"));
    assertTrue(html, html.contains("value=\"sin ruta|/subido.txt|linea subida\""));
    // drpath places the file in the subfolder dentro, and comprimir=SI returns a .zip, while the
    // plain file must also remain. Without a nota field, getParameter yields null.
    html = sube(campo("drpath", "dentro") + campo("comprimir", "SI"));
    assertTrue(html, html.contains("value=\"null|/dentro/subido.txt.zip|zip\""));
    assertTrue(new File(Contexto.getPropiedad("TMP.UPLOAD"), "subidas/dentro/subido.txt").exists());
  }
}
