package es.calteto.druida.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

/**
 * Codificación Base64 de objetos serializados, bytes y cadenas.
 */
public class DruidaEncodingBase64 {

  public static String encodeBytes(byte[] datos) {
    return Base64.getEncoder().encodeToString(datos);
  }

  public static String encodeString(String cadena) {
    // Uses the platform default charset, so non-ASCII text can encode differently on different
    // JVMs.
    return encodeBytes(cadena.getBytes());
  }

  public static String encodeObject(Serializable objeto) throws Exception {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(baos);
    oos.writeObject(objeto);
    // Closing flushes the object stream, so the byte array is complete before it is read.
    oos.close();
    return encodeBytes(baos.toByteArray());
  }

  public static Object decodeToObject(String cadena) throws Exception {
    ObjectInputStream ois = new ObjectInputStream(
        new ByteArrayInputStream(Base64.getMimeDecoder().decode(cadena)));
    try {
      return ois.readObject();
    } finally {
      ois.close();
    }
  }
}
