package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Part of the Play billing stand-in (see BillingClient): what is to be bought. */
public class BillingFlowParams {
    final List<String> products = new ArrayList<>();
    String productType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            for (ProductDetailsParams details : productDetailsParamsList) {
                params.products.add(details.productDetails.getProductId());
                params.productType = details.productDetails.getProductType();
            }
            return this;
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.products.add(skuDetails.getSku());
            params.productType = skuDetails.getType();
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }

    public static class ProductDetailsParams {
        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private ProductDetails productDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(productDetails);
            }
        }
    }
}
