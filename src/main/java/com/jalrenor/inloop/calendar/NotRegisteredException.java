/*
 * ConnectionException subtype that getGuest throws without a registered profile, so callers
 * handling ConnectionException also catch it.
 */
package com.jalrenor.inloop.calendar;

import com.jalrenor.datamodel.ConnectionException;

public class NotRegisteredException extends ConnectionException 
{
  private static final long serialVersionUID = -4048970271658881788L;

  public NotRegisteredException()
  {
    super();
  }
  
  public NotRegisteredException(String msg)
  {
    super(msg);
  }
  
  public NotRegisteredException(String msg, Throwable e)
  {
    super(msg, e);
  }
}
