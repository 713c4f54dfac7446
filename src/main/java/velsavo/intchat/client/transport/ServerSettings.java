/*
 * Holds one server's host, port, scheme and login, and builds the base URI string from them. The
 * proxy fields have no setters in this class, so they keep their initial values.
 */
package velsavo.intchat.client.transport;

import velsavo.intchat.client.api.Server;

import java.net.Proxy;

/**
 * The connection settings of one server: address, scheme and credentials. It names no proxy, so the
 * connection uses the JVM's default proxy selection (e.g. the http.proxyHost system properties).
 */
public class ServerSettings implements Server
{
  private String host;
  private int port;
  private Scheme scheme;
  private String login = null;
  private String password = null;
  
  /**
   * Initial proxy state: not used, HTTP type, no host, port -1, no authentication.
   */
  private boolean useProxy = false;
  private Proxy.Type proxyType = Proxy.Type.HTTP;
  private String proxyHost = null;
  private int proxyPort = -1;
  private boolean useProxyAuth = false;
  private String proxyLogin = null;
  private String proxyPassword = null;
  
  /**
   * Login and password stay null until their setters are called.
   */
  public ServerSettings(String host, int port, Scheme scheme)
  {
    this.host = host;
    this.port = port;
    this.scheme = scheme;
  }
  
  /** Returns <code>host:port</code>. */
  public String getName()
  {
    // The scheme is left out, so two settings that differ only in scheme share a name.
    return host + ":" + port;
  }
  
  public String getHost()
  {
    return host;
  }
  
  public int getPort()
  {
    return port;
  }
  
  public String getLogin()
  {
    return login;
  }
  
  public void setLogin(String login)
  {
    this.login = login;
  }
  
  public String getPassword()
  {
    return password;
  }
  
  public void setPassword(String password)
  {
    this.password = password;
  }
  
  public boolean getUseProxy()
  {
    return useProxy;
  }
  
  public Proxy.Type getProxyType()
  {
    return proxyType;
  }
  
  public String getProxyHost()
  {
    return proxyHost;
  }
  
  public int getProxyPort()
  {
    return proxyPort;
  }
  
  public boolean getUseProxyAuth()
  {
    return useProxyAuth;
  }
  
  public String getProxyLogin()
  {
    return proxyLogin;
  }
  
  public String getProxyPassword()
  {
    return proxyPassword;
  }
  
  public void setScheme(Scheme scheme)
  {
    this.scheme = scheme;
  }
  
  /** Returns <code>scheme://host:port</code>, e.g. <code>http://127.0.0.1:6556</code>. */
  public String getURIString()
  {
    return scheme.name().toLowerCase() + "://" + host + ":" + port;
  }
}
