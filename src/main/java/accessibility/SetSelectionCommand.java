/*
 * ActionArguments subtype with no members; its class is paired with action code 131072.
 */
package accessibility;

import command.ActionArguments;

public abstract class SetSelectionCommand extends ActionArguments {}
