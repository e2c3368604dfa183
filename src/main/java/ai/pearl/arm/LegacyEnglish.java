/*
 * Translates a fixed set of French status strings to their English equivalents by exact match; the
 * single static lookup holds no state.
 */
package ai.pearl.arm;

/** Maps legacy French status texts to English; unknown text is returned unchanged. */
final class LegacyEnglish {
    static String text(String french) {
        // Matching uses String.equals, so case, accents and the ellipsis character must match
        // exactly, and a null argument makes the switch throw NullPointerException.
        switch (french) {
            case "Arrêté": return "Stopped";
            case "Arrêt en cours…": return "Stopping…";
            case "Session terminée": return "Session finished";
            case "Prêt à démarrer": return "Ready to start";
            // The ellipsis spelling and the plain-period spelling fall through to the same English
            // text.
            case "Connexion au pool…":
            case "Connexion au pool.": return "Connecting to pool…";
            case "Reconnexion au pool…": return "Reconnecting to pool…";
            case "Préparation du travail…": return "Preparing work…";
            case "Calcul en cours": return "Computing";
            case "Contribution développeur : connexion":
                return "Developer contribution: connecting";
            case "Minage personnel : connexion": return "Personal mining: connecting";
            case "Pause : température élevée": return "Paused: high temperature";
            case "Erreur du moteur": return "Engine error";
            case "Erreur du moteur personnel": return "Personal engine error";
            case "Crédit conservé · attente réseau sans frais":
                return "Credit carried forward · no fee for network waits";
            case "Contribution suspendue : état corrompu ou illisible.":
                return "Developer contribution paused: corrupt or unreadable state.";
            case "Contribution suspendue : calcul non confirmé.":
                return "Developer contribution paused: unconfirmed work.";
            case "Contribution suspendue : vérification impossible.":
                return "Developer contribution paused: verification failed.";
            case "Contribution suspendue : enregistrement impossible.":
                return "Developer contribution paused: unable to save state.";
            // Any unlisted text, including the English results above, is returned unchanged, so
            // translating an already translated text is harmless.
            default: return french;
        }
    }
}
