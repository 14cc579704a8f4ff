package ilog.views.maps.raster.datasource;

import ilog.views.swing.IlvThreadedActivityMonitor;

/**
 * Monitoring data used to provide automatic updates to activity monitor
 * 
 */
public class IlvThreadMonitoringData {

  /**
   * The activity monitor
   */
  private final IlvThreadedActivityMonitor monitor;
  /**
   * The activity
   */
  private Object activity;
  /**
   * The activity description
   */
  private String description;
  /**
   * The min progression
   */
  private int min;
  /**
   * The max progression
   */
  private int max;

  /**
   * Monitoring data constructor
   * 
   * @param monitor
   *          the activity monitor
   * @param activity
   *          the activity
   * @param description
   *          the activity description
   * @param min
   *          the min progression
   * @param max
   *          the max progression
   */
  public IlvThreadMonitoringData(IlvThreadedActivityMonitor monitor,
                                 Object activity, String description, int min,
                                 int max) {
    this.monitor = monitor;
    this.activity = activity;
    this.description = description;
    this.min = min;
    this.max = max;
  }

  /**
   * Update the progression of the activity
   * 
   * @param progression
   *          the progression from 0 to 100%
   */
  public void updateProgress(int progression) {
    // Maps a 0 to 100 percentage onto [min, max], truncating toward zero; with min 20 and max 60,
    // progression 50 gives 20 + (int)(40 * 0.5) = 40.
    int p = min + (int)((max - min) * progression / 100.);
    // The label shows the mapped value p, not the input percentage, followed by a percent sign;
    // the monitor must not be null.
    monitor.updateActivityProgress(activity, p, description + "(" + p + "%)");
  }

  public Object getActivity() {
    return activity;
  }

  public void setActivity(Object activity) {
    this.activity = activity;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public int getMax() {
    return max;
  }

  public void setMax(int max) {
    this.max = max;
  }

  public int getMin() {
    return min;
  }

  public void setMin(int min) {
    this.min = min;
  }

  public IlvThreadedActivityMonitor getMonitor() {
    return monitor;
  }
}
