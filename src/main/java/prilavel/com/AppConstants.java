package prilavel.com;

/** Another name of the settings class Config. */
public class AppConstants extends Config {
}
