package events;

/** Stand-in for a renamed library type that AppHelper's merged callback methods take: only its name is used. */
public class EventData {
}
