package velsavo.intchat.client.api;

/**
 * The result of an <code>AsyncRequest</code>: the HTTP status code and message (-1 marks a local
 * failure) and the response entity that read the body, if any.
 */
public class Response
{
  /**
   * The code stays -1 until a status is set, so a local failure can be told apart from any real
   * HTTP status.
   */
  private int responseCode = -1;
  private String responseMessage = null;
  private ResponseEntity responseEntity = null;
  
  /**
   * @param entity The entity the response body is read into; may be <code>null</code>
   */
  public Response(ResponseEntity entity)
  {
    // A null entity makes getResponseEntity return null until setResponseEntity is called.
    this.responseEntity = entity;
  }
  
  public int getResponseCode()
  {
    return responseCode;
  }
  
  public void setResponseCode(int responseCode)
  {
    this.responseCode = responseCode;
  }
  
  public String getResponseMessage()
  {
    return responseMessage;
  }
  
  public void setResponseMessage(String responseMessage)
  {
    this.responseMessage = responseMessage;
  }
  
  public ResponseEntity getResponseEntity()
  {
    return responseEntity;
  }
  
  public void setResponseEntity(ResponseEntity responseEntity)
  {
    this.responseEntity = responseEntity;
  }
}
