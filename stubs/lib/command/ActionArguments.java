package command;

/** Stand-in for a renamed AndroidX core piece (accessibility command arguments base): only its name is used. */
public abstract class ActionArguments {
}
