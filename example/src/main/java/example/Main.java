/*
 * Reads stdin as UTF-8 line by line, unmarshals each non-blank line as XML with one JAXBContext
 * made once for Person, and prints the object marshalled back beside the context's identity hash,
 * so each output shows which context object served it; a line JAXB rejects prints its exception
 * and the loop goes on.
 */
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Keeps one JAXBContext; reads a Person as XML from each line on stdin and prints it marshalled back.
 */
public class Main {

  public static void main(String[] args) throws Exception {
    JAXBContext context = JAXBContext.newInstance(Person.class);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.trim().isEmpty()) {
        continue;
      }
      try {
        Object person = context.createUnmarshaller().unmarshal(new StringReader(line));
        Marshaller marshaller = context.createMarshaller();
        // Leaves out the XML declaration, so each result prints on one line.
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
        StringWriter out = new StringWriter();
        marshaller.marshal(person, out);
        System.out.println(out + "   (context " + Integer.toHexString(System.identityHashCode(context)) + ")");
      }
      catch (JAXBException e) {
        System.out.println("Not a person: " + e);
      }
    }
  }
}
