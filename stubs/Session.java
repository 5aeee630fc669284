/** Stand-in for the outside "more games" ad service's session: it never asks the game to quit and open a link. */
final class Session {

    /** A link the service wants opened on exit; the stand-in leaves it null. */
    static String exitRequest;
}
