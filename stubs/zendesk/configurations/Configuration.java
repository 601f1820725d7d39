// Stand-in for the Zendesk SDK's Configuration: settings of a Zendesk screen handed to the screen that opens it.
package zendesk.configurations;

import java.io.Serializable;

public interface Configuration extends Serializable {
}
