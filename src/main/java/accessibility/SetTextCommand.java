/*
 * ActionArguments subtype with no members; its class is paired with action code 2097152.
 */
package accessibility;

import command.ActionArguments;

public abstract class SetTextCommand extends ActionArguments {}
