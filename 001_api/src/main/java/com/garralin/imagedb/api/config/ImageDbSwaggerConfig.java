/*
 * Registers a Springfox Docket bean that publishes this service's API description, with title,
 * version and description supplied by apiInfo(). Publication is switched by the swagger.enabled
 * property, which defaults to false, so the docs stay off unless it is set.
 * BeanValidatorPluginsConfiguration is imported so bean-validation constraints on models appear in
 * the generated schema.
 */
package com.garralin.imagedb.api.config;

import com.fasterxml.classmate.TypeResolver;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import springfox.bean.validators.configuration.BeanValidatorPluginsConfiguration;
import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;

@Configuration
@Import({BeanValidatorPluginsConfiguration.class})
public class ImageDbSwaggerConfig {
    // These constants feed apiInfo() and the Docket. groupName distinguishes this docket when
    // other Docket beans exist, so it must stay unique among them.
    private static final String title = "image-db-server接口文档";
    private static final String version = "4.x";
    private static final String groupName = "image-db-server-4.x";
    private static final String basePackage = "com.garralin.imagedb.api";
    private static final String webSite = "http://www.vendor.example/";
    private static final String description = "服务接口说明和在线测试";

    // Passed to Docket.enable. When false, the bean is still created but serves no documentation.
    @Value("${swagger.enabled:false}")
    private Boolean enabled;

    private final TypeResolver typeResolver;


    @Autowired
    public ImageDbSwaggerConfig(TypeResolver typeResolver) {
        this.typeResolver = typeResolver;
    }

    @Bean
    public Docket createImageDbRestApi() {
        // Only handlers under com.garralin.imagedb.api are documented, in OpenAPI 3.0 format and
        // grouped separately from other dockets. Moving a controller outside that package drops it
        // from the docs.
        Docket docket = new Docket(DocumentationType.OAS_30)
                .enable(enabled)
                .apiInfo(apiInfo())
                .groupName(groupName)
                .select()
                .apis(RequestHandlerSelectors.basePackage(basePackage))
                .paths(PathSelectors.any()).build();
        return docket;
    }

    // termsOfServiceUrl is filled from webSite, and every value here comes from the static
    // constants above.
    private ApiInfo apiInfo() {
        return new ApiInfoBuilder().title(title).description(description)
                .termsOfServiceUrl(webSite)
                .version(version).build();
    }
}
