/*
 * Turns bytes, strings and Java-serialized objects into Base64 text and back. encodeString and
 * encodeObject both end in encodeBytes, and decodeToObject reverses encodeObject. It can limit the
 * classes it reads through an ObjectInputFilter such as CLASES_ADMITIDAS, which admits java.base
 * and Druida packages and rejects the rest.
 */
package es.calteto.druida.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

/**
 * Codificación Base64 de objetos serializados, bytes y cadenas.
 */
public class DruidaEncodingBase64 {

  /** Clases que se aceptan al leer objetos que llegan del cliente: las de java.base y las de Druida. */
  public static final ObjectInputFilter CLASES_ADMITIDAS =
      ObjectInputFilter.Config.createFilter("java.base/*;es.calteto.druida.**;!*");

  public static String encodeBytes(byte[] datos) {
    return Base64.getEncoder().encodeToString(datos);
  }

  public static String encodeString(String cadena) {
    // getBytes() uses the platform default charset, so decoding the text back needs that same
    // charset.
    return encodeBytes(cadena.getBytes());
  }

  public static String encodeObject(Serializable objeto) throws Exception {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(baos);
    oos.writeObject(objeto);
    // Closing flushes the serialization stream's buffered data into baos before its bytes are
    // taken.
    oos.close();
    return encodeBytes(baos.toByteArray());
  }

  public static Object decodeToObject(String cadena) throws Exception {
    return decodeToObject(cadena, null);
  }

  public static Object decodeToObject(String cadena, ObjectInputFilter filtro) throws Exception {
    // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
    // wrapped text still decodes.
    ObjectInputStream ois = new ObjectInputStream(
        new ByteArrayInputStream(Base64.getMimeDecoder().decode(cadena)));
    // The filter must be set before readObject, because ObjectInputStream does not take a new
    // filter once reading has begun.
    if (filtro != null)
      ois.setObjectInputFilter(filtro);
    try {
      return ois.readObject();
    } finally {
      ois.close();
    }
  }
}
