package example;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Rename an element here and recompile this class while Main runs: the next line uses the new name.
 */
@XmlRootElement
public class Person {

  @XmlElement(name = "name")
  String name;

  @XmlElement(name = "age")
  int age;
}
