package es.calteto.druida.util;

import javax.servlet.ServletInputStream;

public class MultipartInputStreamHandler {
	ServletInputStream in;
	
	String boundary;
	int totalExpected;
	int totalRead=0;
	byte[] buf = new byte[8 * 1024];

	public MultipartInputStreamHandler(ServletInputStream in,String boundary,int totalExpected){
        this.in=in;
        this.boundary=boundary;
        this.totalExpected=totalExpected;
	}
   
	public String readLine() throws Exception {
		// Read the next line into the buffer
		
		StringBuffer sbLine = new StringBuffer();
		int result;
       
        try{
				do {
					// The buffer is refilled while each read fills it completely, so lines longer
					// than 8 KB are joined.
					result = readLine(buf, 0, buf.length);
					if (result != -1) {
						// ISO-8859-1 maps each byte to one char, so binary parts survive intact.
						sbLine.append(new String(buf, 0, result,"ISO-8859-1"));
					}
				} while (result == buf.length);  // loop only if the buffer was filled
	        
				if (sbLine.length() == 0) {
					return null;  // nothing read, must be at the end of stream
				}
	        
				// Cut off the trailing \r\n or \n, if any
				int len = sbLine.length();
				if (len >= 2 && sbLine.charAt(len - 2) == '\r' && sbLine.charAt(len - 1) == '\n') {
					sbLine.setLength(len - 2);
				} else if (sbLine.charAt(len - 1) == '\n') {
					sbLine.setLength(len - 1);
				}
       
		} catch (Exception ex) {
            throw ex;
        }
        
		return sbLine.toString();

	}
	public int readLine(byte b[], int off, int len) throws Exception{
		// Stops once the expected number of bytes has been read

		try {    
           
				// totalExpected (the request length) caps reading, so the stream is never read
				// past the body.
				if (totalRead >= totalExpected) return -1;
        
				int result = in.readLine(b,off,len);
       
				if(result > 0) totalRead=totalRead+result;
       
				return result;
       
	} catch (Exception ex) {
		throw ex;
	}
   }
}
