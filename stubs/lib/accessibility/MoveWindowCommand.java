package accessibility;

import command.ActionArguments;

/** Stand-in for a renamed AndroidX core piece (accessibility action arguments): only its name is used. */
public abstract class MoveWindowCommand extends ActionArguments {}
