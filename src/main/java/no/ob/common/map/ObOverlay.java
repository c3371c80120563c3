/*
 * Base for map overlays that adds a context, a link to the ObMapView and a mark flag. Subclasses
 * supply drawing, stream storage, save and restore, removal and clearing.
 */
package no.ob.common.map;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ObOverlay extends ObBaseOverlay
{
  protected ObMapView mMapView;
  
  public boolean mMark = false;

  protected Context mContext;
  
  public ObOverlay(Context ctx) {
      super();
      mContext = ctx;
  }
  
  protected Context getContext() {
  	return mContext;
  }

  public void setMap(ObMapView mapView) {
    mMapView = mapView;
  }
  
  public boolean isMarking() {
    return mMark;
  }

  public void mark(boolean value) {
    mMark = value;
  }

  @Override
  public abstract void draw(Canvas canvas, IProjection proj, boolean shadow);

  /**
   * The mark flag is kept under the group name plus "Mark", so overlays using different groups can
   * share one Bundle.
   */
  protected void save(String group, Bundle bun) {
    bun.putBoolean(group + "Mark", mMark);
  }
  
  protected void restore(String group, Bundle bun) {    
    mMark = bun.getBoolean(group + "Mark");
  }

  public abstract void store(String group, OutputStream os) throws IOException;

  public abstract void remove();
  
  public abstract void clear();
   
  protected abstract void save() throws IOException;
   
  protected abstract void restore() throws IOException;
  
  }
