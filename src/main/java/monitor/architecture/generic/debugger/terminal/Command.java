package monitor.architecture.generic.debugger.terminal;

/**
 * A control command decoded from a terminal escape sequence: its type and its parameters.
 */
public class Command
{
  /**
   * The kinds of control commands a terminal decodes.
   */
  public enum Type
  {
    ERASE_SCREEN,
    ENABLE_LINE_WRAP,
    DISABLE_LINE_WRAP,
    CURSOR_UP,
    CURSOR_DOWN,
    CURSOR_RIGHT,
    CURSOR_LEFT,
    CURSOR_POSITION,
    CURSOR_HOME,
    SAVE_CURSOR_POS,
    UNSAVE_CURSOR_POS,
    ERASE_TO_LINE_END,
    ERASE_TO_LINE_START,
    ERASE_LINE,
    ERASE_TO_SCREEN_BOTTOM,
    ERASE_TO_SCREEN_TOP,
    QUERY_CURSOR_POSITION
  }

  private final Type type;
  private final String[] params;

  /**
   * @param type    the command type
   * @param params  the parameters, or null for a command without any
   */
  public Command(Type type, String[] params)
  {
    this.type = type;
    this.params = (params == null) ? new String[0] : params;
  }

  public Type getType()
  {
    return type;
  }

  /**
   * @return the parameters; empty when the command has none
   */
  public String[] getParams()
  {
    return params;
  }

  public String getParam(int index)
  {
    return params[index];
  }
}
