{"primary": "#00695C", "accent": "#F9A825", "soft": "#B2DFDB", "dark": "#004D40"}
