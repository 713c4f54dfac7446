package velsavo.intchat.client.api;

import java.net.Proxy;

/**
 * Connection settings for one server: address, credentials and proxy.
 */
public interface Server
{
  /**
   * Selects the scheme used when building the URI string.
   */
  public enum Scheme {HTTP, HTTPS};
  
  /** Name of this server */
  String getName();
  
  /** The hostname the client connects to */
  String getHost();
  /** The port number the client is connecting to */
  int getPort();
  
  /**
   * Login and password are mutable so credentials can be replaced after creation.
   */
  String getLogin();
  void setLogin(String login);
  String getPassword();
  void setPassword(String password);
  
  /**
   * The proxy getters after this apply only when getUseProxy() is true, and the proxy credentials
   * only when getUseProxyAuth() is true.
   */
  boolean getUseProxy();
  Proxy.Type getProxyType();
  String getProxyHost();
  int getProxyPort();
  boolean getUseProxyAuth();
  String getProxyLogin();
  String getProxyPassword();
  
  void setScheme(Scheme scheme);
  /** The URL string the client is connecting to */
  String getURIString();
}
