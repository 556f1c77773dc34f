package org.apache.fop.configuration;

/**
 * A FOP configuration element that can be filled: SVG2PDF builds the
 * transcoder's configuration from it. In FOP's package for the
 * package-private DefaultConfiguration.getElement().
 */
public class FopConf extends DefaultConfiguration
{
  public FopConf(String name) {
    super(name);
  }

  public void setAttribute(String name, String value)
  {
    getElement().setAttribute(name, value);
  }

  public void setValue(String value)
  {
    // setTextContent replaces all child nodes, so a second call overwrites the earlier value.
    getElement().setTextContent(value);
  }
}
