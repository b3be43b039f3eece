package kairos;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/** The service's start: binds the {@code kairos.*} settings and runs the scheduled cycles. */
@SpringBootApplication
@ConfigurationPropertiesScan
public class KairosApplication {

    public static void main(String[] args) {
        SpringApplication.run(KairosApplication.class, args);
    }

    /** The pipeline cycle and the scalp tick run on schedules unless {@code kairos.schedule.enabled} is false. */
    @Configuration
    @EnableScheduling
    @ConditionalOnProperty(name = "kairos.schedule.enabled", havingValue = "true", matchIfMissing = true)
    static class Scheduling {
    }
}
