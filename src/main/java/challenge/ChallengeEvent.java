package challenge;

/**
 * An event raised during an authentication challenge, handed to the app callback.
 */
public class ChallengeEvent {
}
